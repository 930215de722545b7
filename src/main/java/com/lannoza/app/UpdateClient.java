/*
 * Downloads and checks the app's release metadata, starting from AppConfig.UPDATES. fetch issues
 * GET requests and follows redirects in its own loop. It reads at most 16384 bytes of JSON and
 * checks the schema, package and release fields through UpdatePolicy. It then returns a Release or
 * throws, doing network I/O on the calling thread.
 */
package com.lannoza.app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class UpdateClient {
    private UpdateClient() {
    }

    /**
     * Holds the fields of one release record after fetch has checked them.
     */
    static final class Release {
        final long versionCode;
        final String versionName;
        final int minSdk;
        final String apkUrl;

        Release(long versionCode, String versionName, int minSdk, String apkUrl) {
            this.versionCode = versionCode;
            this.versionName = versionName;
            this.minSdk = minSdk;
            this.apkUrl = apkUrl;
        }
    }

    static Release fetch() throws Exception {
        String current = AppConfig.UPDATES;
        // Redirects are followed by hand so every hop is checked against the trusted endpoint.
        for (int redirects = 0; redirects <= 2; redirects++) {
            // The check sits at the top of the loop, so each redirect target is checked before any
            // connection to it is opened.
            if (!UpdatePolicy.metadataEndpoint(current)) throw new IOException("Untrusted update endpoint");
            HttpURLConnection connection = (HttpURLConnection) new URL(current).openConnection();
            try {
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                // Otherwise HttpURLConnection would follow redirects itself and skip the endpoint
                // check for the new address.
                connection.setInstanceFollowRedirects(false);
                connection.setUseCaches(false);
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("Cache-Control", "no-cache");
                connection.setRequestProperty("User-Agent",
                    "Exampleflix/" + BuildConfig.VERSION_NAME);
                int code = connection.getResponseCode();
                if (code == HttpURLConnection.HTTP_MOVED_PERM
                        || code == HttpURLConnection.HTTP_MOVED_TEMP
                        || code == 307 || code == 308) {
                    String location = connection.getHeaderField("Location");
                    if (location == null) throw new IOException("Missing redirect");
                    // Location may be relative; resolving it against the current URL turns '/x'
                    // into an absolute address on the same host.
                    current = new URL(new URL(current), location).toString();
                    continue;
                }
                if (code != HttpURLConnection.HTTP_OK
                        || connection.getContentLengthLong() > 16384L) {
                    throw new IOException("Update metadata unavailable");
                }
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (InputStream input = connection.getInputStream()) {
                    byte[] buffer = new byte[2048];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        // Checking before writing caps the body at 16384 bytes even when no length
                        // header was sent.
                        if (bytes.size() + read > 16384) {
                            throw new IOException("Oversized update metadata");
                        }
                        bytes.write(buffer, 0, read);
                    }
                }
                JSONObject value = new JSONObject(
                    new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                // Each get call throws JSONException for a missing or mistyped field, which
                // reaches the caller just like the IOExceptions.
                long versionCode = value.getLong("versionCode");
                String versionName = value.getString("versionName");
                int minSdk = value.getInt("minSdk");
                String apkUrl = value.getString("apkUrl");
                if (value.getInt("schemaVersion") != 1
                        || !UpdatePolicy.valid(BuildConfig.APPLICATION_ID,
                            value.getString("packageName"), versionCode, versionName, minSdk, apkUrl)) {
                    throw new IOException("Invalid update metadata");
                }
                return new Release(versionCode, versionName, minSdk, apkUrl);
            } finally {
                // The finally block disconnects after every hop, including redirects.
                connection.disconnect();
            }
        }
        throw new IOException("Too many update redirects");
    }
}
