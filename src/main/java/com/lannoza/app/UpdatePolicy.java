/*
 * Checks release metadata before an update is offered: valid screens the advertised package,
 * version and APK link, and metadataEndpoint screens the URL the metadata is fetched from. Both
 * require UrlPolicy.isSiteUrl first, then parse the URL again to reject any query or fragment.
 */
package com.lannoza.app;

import java.net.URI;
import java.util.Locale;

final class UpdatePolicy {
    private UpdatePolicy() {
    }

    static boolean valid(
            final String packageName,
            final String expectedPackage,
            final long versionCode,
            final String versionName,
            final int minimumSdk,
            final String apkUrl) {
        // packageName must be non-null. The version name needs three numeric parts with an
        // optional suffix, so 1.2.3-beta.1 passes but 1.2 fails.
        if (!packageName.equals(expectedPackage)
                || versionCode <= 0
                || versionCode > 2_100_000_000L
                || minimumSdk < 26
                || versionName == null
                || versionName.length() > 64
                || !versionName.matches("[0-9]+\\.[0-9]+\\.[0-9]+(?:[-+][a-zA-Z0-9._-]+)?")
                || !UrlPolicy.isSiteUrl(apkUrl)) {
            return false;
        }
        try {
            final URI uri = new URI(apkUrl);
            // The extension test ignores case, so /files/App.APK passes.
            return uri.getRawQuery() == null && uri.getRawFragment() == null
                    && uri.getPath().toLowerCase(Locale.ROOT).endsWith(".apk");
        } catch (Exception ignored) {
            return false;
        }
    }

    /** Accepts only the release metadata endpoint, without query or fragment. */
    static boolean metadataEndpoint(final String url) {
        if (!UrlPolicy.isSiteUrl(url)) return false;
        try {
            final URI uri = new URI(url);
            return uri.getRawQuery() == null && uri.getRawFragment() == null
                    && uri.getPath().matches("/wp-json/ghc-android/v1/release/?");
        } catch (Exception ignored) {
            return false;
        }
    }
}
