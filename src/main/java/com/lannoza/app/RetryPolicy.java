/*
 * Decides how long to wait before retrying a failed page load, or returns NO_RETRY. A retry is
 * allowed only for a GET of the home page or a numbered listing page with no query that got 502,
 * 503 or 504 and carries no challenge marker. It is allowed at most twice.
 */
package com.lannoza.app;

import java.net.URI;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;

final class RetryPolicy {
    static final int MAX_RETRIES = 2;
    static final long NO_RETRY = -1L;
    private static final long MAX_WAIT_MS = 30_000L;

    private RetryPolicy() {
    }

    static long delay(String url, String method, int statusCode, int retryCount,
                      String retryAfter, String challenge, long nowMillis) {
        if (!"GET".equals(method) || retryCount >= MAX_RETRIES) return NO_RETRY;
        if (statusCode != 502 && statusCode != 503 && statusCode != 504) return NO_RETRY;
        if ("challenge".equalsIgnoreCase(challenge) || !homepage(url)) return NO_RETRY;

        // Base waits are 2 s, then 5 s; a Retry-After value can only lengthen them, up to 30 s.
        long computed = retryCount == 0 ? 2_000L : 5_000L;
        if (retryAfter == null || retryAfter.trim().isEmpty()) return computed;
        String value = retryAfter.trim();
        try {
            long explicit;
            // Retry-After is either a number of seconds or an HTTP date.
            if (value.matches("[0-9]+")) {
                long seconds = Long.parseLong(value);
                // Comparing seconds before multiplying rejects very large values before seconds *
                // 1000 could overflow.
                if (seconds > MAX_WAIT_MS / 1000L) return NO_RETRY;
                explicit = seconds * 1000L;
            } else {
                Instant retryAt = ZonedDateTime.parse(
                    value, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant();
                // A date in the past gives a negative wait, so max falls back to the base;
                // retryCount 1 with Retry-After '10' gives max(5000, 10000) = 10000 ms.
                explicit = retryAt.toEpochMilli() - nowMillis;
            }
            if (explicit > MAX_WAIT_MS) return NO_RETRY;
            return Math.max(computed, explicit);
        } catch (Exception ignored) {
            return NO_RETRY;
        }
    }

    private static boolean homepage(String url) {
        if (!UrlPolicy.isSiteUrl(url)) return false;
        try {
            URI uri = new URI(url).normalize();
            String path = uri.getPath();
            if (uri.getRawQuery() != null) return false;
            // Accepts '/', an empty path, and '/page/N' or '/page/N/' where N starts with 1–9.
            return "/".equals(path) || "".equals(path) || path.matches("/page/[1-9][0-9]*/?");
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Names are matched case-insensitively; the first match in the map's iteration order wins, and
     * null is returned when none matches.
     */
    static String header(Map<String, String> headers, String name) {
        if (headers == null) return null;
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            if (name.equalsIgnoreCase(entry.getKey())) return entry.getValue();
        }
        return null;
    }
}
