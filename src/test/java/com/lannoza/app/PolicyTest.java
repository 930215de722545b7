/*
 * Exercises the policy classes directly, with no Android runtime: URL routing, the page-load state
 * machine, retry delays, update validation and push-message parsing. Each test feeds boundary
 * inputs and asserts accept or reject, so a change to any policy rule surfaces here as a failing
 * assertion. The page-load test depends on a call order of navigate, started, acceptError,
 * scheduleRetry and consumeRetry, mirroring how a load proceeds.
 */
package com.lannoza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/** The policies' rules, where a fault would break the app. */
public class PolicyTest {
    /**
     * Cases are built from the configured home address, so they track AppConfig instead of a
     * literal host.
     */
    private static final String HOME = AppConfig.HOME;

    @Test
    public void urlPolicySortsAddressesAndMatchesWholeLogoutParameters() {
        // Host case and an explicit default port 443 still count as in-app, a doubled slash and
        // capitalised segment still send Register to the browser, plain http goes to the browser,
        // scheme case is ignored for tel, and intent links and addresses with a user part are
        // blocked.
        assertEquals(UrlPolicy.Destination.IN_APP, UrlPolicy.destination("https://WWW.site.example:443/film/"));
        assertEquals(UrlPolicy.Destination.BROWSER, UrlPolicy.destination("https://site.example//Register/x"));
        assertEquals(UrlPolicy.Destination.BROWSER, UrlPolicy.destination("http://site.example/"));
        assertEquals(UrlPolicy.Destination.EXTERNAL_APP, UrlPolicy.destination("TEL:123"));
        assertEquals(UrlPolicy.Destination.BLOCKED, UrlPolicy.destination("intent://x#Intent;end"));
        assertEquals(UrlPolicy.Destination.BLOCKED, UrlPolicy.destination("https://me@site.example/"));
        // Logout must be a whole parameter on the home address: a parameter before it is fine, but
        // a longer value or the same query on another host is not.
        assertTrue(UrlPolicy.isLogout(HOME + "?x=1&action=logout"));
        assertFalse(UrlPolicy.isLogout(HOME + "?action=logout2"));
        assertFalse(UrlPolicy.isLogout("https://evil.example/?action=logout"));
    }

    @Test
    public void pageLoadStateAcceptsOneErrorPerStartedLoadAndStampsRetries() {
        PageLoadState state = new PageLoadState();
        // Navigating alone is not a started load, so neither finished nor acceptError succeed yet.
        state.navigate(HOME);
        assertFalse(state.finished(HOME));
        assertFalse(state.acceptError(HOME, true));
        // Within a started load, a false second argument and another page are refused, the same
        // page with a different fragment is accepted once, and a second error in that load is
        // refused.
        state.started(HOME + "#top");
        assertFalse(state.acceptError(HOME, false));
        assertFalse(state.acceptError(AppConfig.ACCOUNT, true));
        assertTrue(state.acceptError(HOME + "#x", true));
        assertFalse(state.acceptError(HOME, true));
        // One retry may be scheduled per accepted error, and consumeRetry only takes the current
        // generation, so stamp - 1 is rejected.
        assertTrue(state.scheduleRetry());
        assertFalse(state.scheduleRetry());
        long stamp = state.generation();
        assertFalse(state.consumeRetry(stamp - 1));
        assertTrue(state.consumeRetry(stamp));
        // Restarting after a consumed retry counts it; a second cycle succeeds, but after two
        // retries scheduleRetry returns false and the load ends finished, neither healthy nor
        // busy.
        state.started(HOME);
        assertEquals(1, state.retries());
        assertTrue(state.acceptError(HOME, true));
        assertTrue(state.scheduleRetry());
        assertTrue(state.consumeRetry(state.generation()));
        state.started(HOME);
        assertTrue(state.acceptError(HOME, true));
        assertFalse(state.scheduleRetry());
        assertTrue(state.finished(HOME));
        assertFalse(state.isHealthy() || state.isBusy());
    }

    @Test
    public void retryPolicyWaitsOnlyForBusyHomePagesWithinItsLimits() {
        long now = 1_000_000_000L;
        // Builds an HTTP-date value ten seconds after now, expected back as a 10000 ms delay.
        String inTenSeconds = DateTimeFormatter.RFC_1123_DATE_TIME.format(
            ZonedDateTime.ofInstant(Instant.ofEpochMilli(now + 10_000L), ZoneOffset.UTC));
        // Defaults: 2000 ms on a first attempt, 5000 ms on attempt 1 with a blank value on a
        // paginated home path; a numeric "3" yields 3000 ms.
        assertEquals(2_000L, RetryPolicy.delay(HOME, "GET", 503, 0, null, null, now));
        assertEquals(5_000L, RetryPolicy.delay(HOME + "page/2/", "GET", 502, 1, " ", null, now));
        assertEquals(3_000L, RetryPolicy.delay(HOME, "GET", 504, 0, "3", null, now));
        assertEquals(10_000L, RetryPolicy.delay(HOME, "GET", 503, 0, inTenSeconds, null, now));
        // Refused: a 45 s wait, attempt 2, POST, status 500, a non-null sixth argument and a home
        // address with a query string.
        assertEquals(RetryPolicy.NO_RETRY, RetryPolicy.delay(HOME, "GET", 503, 0, "45", null, now));
        assertEquals(RetryPolicy.NO_RETRY, RetryPolicy.delay(HOME, "GET", 503, 2, null, null, now));
        assertEquals(RetryPolicy.NO_RETRY, RetryPolicy.delay(HOME, "POST", 503, 0, null, null, now));
        assertEquals(RetryPolicy.NO_RETRY, RetryPolicy.delay(HOME, "GET", 500, 0, null, null, now));
        assertEquals(RetryPolicy.NO_RETRY, RetryPolicy.delay(HOME, "GET", 503, 0, null, "Challenge", now));
        assertEquals(RetryPolicy.NO_RETRY, RetryPolicy.delay(HOME + "?s=x", "GET", 503, 0, null, null, now));
    }

    @Test
    public void updatePolicyRefusesAnyReleaseOrEndpointOutsideItsRules() {
        // A capitalised .APK path on the home host and a pre-release version pass; another
        // package, a two-part version, 25 in place of 26, a foreign host or a query string fail.
        String apk = HOME + "app/Exampleflix.APK";
        String id = BuildConfig.APPLICATION_ID;
        assertTrue(UpdatePolicy.valid(id, id, 7, "1.2.0-beta.1", 26, apk));
        assertFalse(UpdatePolicy.valid(id, "com.example.other", 7, "1.2.0", 26, apk));
        assertFalse(UpdatePolicy.valid(id, id, 7, "1.2", 26, apk));
        assertFalse(UpdatePolicy.valid(id, id, 7, "1.2.0", 25, apk));
        assertFalse(UpdatePolicy.valid(id, id, 7, "1.2.0", 26, "https://evil.example/app.apk"));
        assertFalse(UpdatePolicy.valid(id, id, 7, "1.2.0", 26, apk + "?v=2"));
        // The metadata endpoint must equal AppConfig.UPDATES exactly, without query or sibling
        // path.
        assertTrue(UpdatePolicy.metadataEndpoint(AppConfig.UPDATES));
        assertFalse(UpdatePolicy.metadataEndpoint(AppConfig.UPDATES + "?v=1"));
        assertFalse(UpdatePolicy.metadataEndpoint(HOME + "wp-json/other"));
    }

    /**
     * Every parse starts from schema "1", so each case lists only its differences; pairs alternate
     * key and value, a later key overrides, and an odd count throws. Map.of is immutable, hence
     * the HashMap copy.
     */
    private static PushPolicy.Announcement parse(String... pairs) {
        Map<String, String> data = new HashMap<>(Map.of("schema", "1"));
        for (int i = 0; i < pairs.length; i += 2) data.put(pairs[i], pairs[i + 1]);
        return PushPolicy.parse(data, BuildConfig.VERSION_CODE);
    }

    @Test
    public void pushPolicyParsesOnlyWellFormedAnnouncements() {
        // A film maps to ?p= plus its post id and a test to home; the event id must match kind and
        // id, a leading zero, unknown kind, schema 2 or a non-UUID test suffix are refused.
        assertEquals(HOME + "?p=42", parse("kind", "film", "event_id", "film_42", "post_id", "42").pageUrl());
        assertEquals(HOME, parse("kind", "test", "event_id", "test_01234567-89ab-cdef-0123-456789abcdef").pageUrl());
        assertNull(parse("schema", "2", "kind", "film", "event_id", "film_42", "post_id", "42"));
        assertNull(parse("kind", "news", "event_id", "news_42", "post_id", "42"));
        assertNull(parse("kind", "film", "event_id", "film_43", "post_id", "42"));
        assertNull(parse("kind", "film", "event_id", "film_42", "post_id", "042"));
        assertNull(parse("kind", "update", "event_id", "update_6", "version_code", "6"));
        assertNull(parse("kind", "test", "event_id", "test_x"));
    }
}
