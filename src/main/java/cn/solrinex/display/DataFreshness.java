/*
 * Tracks how old the shown data is. It adds an age carried from a saved wall-clock time to the
 * elapsed time since the last contact. restore seeds that age, contact resets it to zero, and
 * stale compares the total against three minutes.
 */
package cn.solrinex.display;

final class DataFreshness {
    static final long STALE_MS = 3 * 60_000L;
    private long initialAge;
    private long contactAt;
    private boolean contacted;

    void restore(long savedAtWallMs, long nowWallMs, long elapsedMs) {
        contactAt = elapsedMs;
        contacted = false;
        // A missing save time, or one more than 2 minutes in the future, is treated as already
        // stale.
        initialAge = savedAtWallMs <= 0
                || savedAtWallMs > nowWallMs + 120_000L
                ? STALE_MS : Math.max(0L, nowWallMs - savedAtWallMs);
    }

    void contact(long elapsedMs) {
        contactAt = elapsedMs;
        initialAge = 0;
        contacted = true;
    }

    boolean stale(long elapsedMs) {
        // For example, data restored at 60 s old and 120 s later gives an age of 180 s, which is
        // stale.
        long age = initialAge + Math.max(0L, elapsedMs - contactAt);
        return age >= STALE_MS;
    }

    boolean contacted() {
        return contacted;
    }
}
