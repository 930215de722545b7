/*
 * Tracks one page load as a small state machine whose flags are moved by navigate, started,
 * acceptError, finished, scheduleRetry and consumeRetry and read back through the query methods.
 * navigate, started and consumeRetry each bump generation. A retry timer that captured
 * generation() is therefore discarded by consumeRetry if anything else navigated in the meantime.
 * Callbacks are matched to the current URL with fragments ignored.
 */
package com.lannoza.app;

import java.net.URI;

final class PageLoadState {
    private boolean awaitingStart;
    private boolean loading;
    private boolean failed;
    private boolean retryPending;
    private int retries;
    private long generation;
    private String url;

    void navigate(String target) {
        generation++;
        url = target;
        // awaitingStart stays set until started, so error and finish callbacks arriving before the
        // new load begins are ignored by acceptError and finished.
        awaitingStart = true;
        loading = true;
        retryPending = false;
        failed = false;
        retries = 0;
    }

    void started(String target) {
        // The retry count is kept only when this start continues a navigation, a load or a pending
        // retry; a start from the idle state begins a fresh retry budget.
        if (!awaitingStart && !loading && !retryPending) retries = 0;
        generation++;
        url = target;
        loading = true;
        retryPending = false;
        failed = false;
        awaitingStart = false;
    }

    boolean acceptError(String target, boolean mainFrame) {
        // Only the first main-frame error for the current URL during a started, active load
        // counts; later errors return false once failed is set.
        if (!mainFrame || !loading || awaitingStart || failed || !matches(target)) return false;
        failed = true;
        return true;
    }

    boolean finished(String target) {
        if (awaitingStart || !matches(target)) return false;
        loading = false;
        return true;
    }

    boolean scheduleRetry() {
        // With MAX_RETRIES of 2, after two consumed retries a third failure returns false and the
        // failure stays.
        if (!failed || retryPending || retries >= RetryPolicy.MAX_RETRIES) return false;
        retryPending = true;
        return true;
    }

    // A retry timer only fires if no other navigation has happened since it was scheduled.
    boolean consumeRetry(long timerGeneration) {
        if (timerGeneration != generation || !retryPending || !failed) return false;
        retries++;
        generation++;
        awaitingStart = true;
        loading = true;
        retryPending = false;
        failed = false;
        return true;
    }

    void cancelRetry() {
        retryPending = false;
    }

    boolean hasPendingRetry() {
        return retryPending;
    }

    boolean isHealthy() {
        return url != null && !loading && !failed;
    }

    boolean isBusy() {
        return loading || retryPending;
    }

    boolean hasFailed() {
        return failed;
    }

    int retries() {
        return retries;
    }

    long generation() {
        return generation;
    }

    boolean matches(String target) {
        return sameDocument(url, target);
    }

    // Compares two URLs while ignoring their fragments.
    static boolean sameDocument(String first, String second) {
        if (first == null || second == null) return false;
        try {
            // split with limit 2 drops everything from the first '#', and normalize removes '.'
            // and '..' segments, so '/a/./b#top' equals '/a/b'; a syntax error counts as a
            // mismatch.
            URI a = new URI(first.split("#", 2)[0]).normalize();
            URI b = new URI(second.split("#", 2)[0]).normalize();
            return a.equals(b);
        } catch (Exception ignored) {
            return false;
        }
    }

}
