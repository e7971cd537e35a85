package cn.solrinex.display;

final class RealtimeRecovery {
    /**
     * A connected push waits 5 min and a non-native endpoint waits 1 min. Otherwise failures 0..4
     * give 5, 10, 20, 40 and 80 s, with 80 capped to 60. Negative failures count as 0.
     */
    static long delay(boolean nativeEndpoint, boolean pushConnected, int failures) {
        if (pushConnected) {
            return 300000L;
        }
        if (!nativeEndpoint) {
            return 60000L;
        }
        int exponent = Math.max(0, Math.min(failures, 4));
        return Math.min(60000L, 5000L << exponent);
    }
}
