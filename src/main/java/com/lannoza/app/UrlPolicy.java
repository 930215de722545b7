/*
 * Classifies links by where they should open and builds fixed site URLs. Every check starts from
 * parse, which turns empty, malformed or unparseable strings into null; isSiteUrl is the strict
 * host test that destination and isLogout build on. destination decides in order: listed app
 * schemes, then http or https with a host and no userinfo, then site membership, then registration
 * paths.
 */
package com.lannoza.app;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/** Pure URL classification and site URL builders. */
public final class UrlPolicy {
    public enum Destination { IN_APP, BROWSER, EXTERNAL_APP, BLOCKED }

    /**
     * The URI host is lowercased before lookup, so these entries must be lowercase.
     */
    private static final Set<String> SITE_HOSTS = new HashSet<>(Arrays.asList(
            "site.example", "www.site.example"));
    private static final Set<String> APP_SCHEMES = new HashSet<>(Arrays.asList(
            "mailto", "tel", "bitcoin", "ethereum", "tron", "wc"));

    private UrlPolicy() {
    }

    private static URI parse(final String value) {
        // Values with backslashes or line breaks are rejected before parsing.
        if (value == null || value.trim().isEmpty() || value.indexOf('\\') >= 0
                || value.indexOf('\r') >= 0 || value.indexOf('\n') >= 0) {
            return null;
        }
        try {
            return new URI(value);
        } catch (final Exception ignored) {
            return null;
        }
    }

    /** HTTPS on a listed site host only: no userinfo and no port other than 443. */
    public static boolean isSiteUrl(final String value) {
        final URI uri = parse(value);
        // A port of -1 means none was given, which for https means 443.
        return uri != null && "https".equalsIgnoreCase(uri.getScheme()) && uri.getHost() != null
                && uri.getRawUserInfo() == null && (uri.getPort() == -1 || uri.getPort() == 443)
                && SITE_HOSTS.contains(uri.getHost().toLowerCase(Locale.ROOT));
    }

    public static Destination destination(final String value) {
        final URI uri = parse(value);
        // A null URI gives an empty scheme, which returns BLOCKED on the next check before uri is
        // dereferenced.
        final String scheme = uri == null || uri.getScheme() == null
                ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        if (APP_SCHEMES.contains(scheme)) return Destination.EXTERNAL_APP;
        if (!scheme.equals("http") && !scheme.equals("https")) return Destination.BLOCKED;
        if (uri.getHost() == null || uri.getRawUserInfo() != null) return Destination.BLOCKED;
        if (!isSiteUrl(value)) return Destination.BROWSER;
        // Registration pages open in the browser.
        final String path = uri.normalize().getPath().replaceAll("/{2,}", "/");
        if (path.equalsIgnoreCase("/register")
                || path.toLowerCase(Locale.ROOT).startsWith("/register/")) {
            return Destination.BROWSER;
        }
        return Destination.IN_APP;
    }

    public static boolean isLogout(final String value) {
        if (!isSiteUrl(value)) return false;
        final String q = parse(value).getRawQuery();
        // Padding with & matches action=logout only as a whole parameter anywhere in the query, so
        // a=1&action=logout matches but xaction=logout does not.
        return q != null && ("&" + q + "&").contains("&action=logout&");
    }

    /**
     * query must be non-null. It is trimmed and form-encoded, so spaces become +.
     */
    public static String searchUrl(final String query) {
        try {
            return "https://site.example/?s=" + URLEncoder.encode(query.trim(), "UTF-8");
        } catch (final UnsupportedEncodingException impossible) {
            throw new AssertionError(impossible);
        }
    }
    public static String loginUrl() {
        try {
            // The return target is encoded so that it stays a single query value.
            return "https://site.example/reception/?redirect_to="
                    + URLEncoder.encode("https://site.example/", "UTF-8");
        } catch (final UnsupportedEncodingException impossible) {
            throw new AssertionError(impossible);
        }
    }
}
