/*
 * Tracks two one-off UI events on the license page: a single trial notice and an automatic close
 * after a license becomes permanent. opened() records the state on entry; observe() arms or
 * cancels the close timer, and the page polls closeDue or closeDelay.
 */
package cn.solrinex.display;

/** 授权页面的临时 UI 生命周期。 */
final class LicenseUiState {
    static final long TRIAL_NOTICE_MS = 4000;
    static final long ACTIVATED_NOTICE_MS = 1500;

    private boolean trialAnnounced;
    private boolean openedPermanent;
    private long closeAt = -1;

    boolean announceTrial(boolean trial, boolean secureScreen, boolean serverVerified) {
        // The notice shows at most once per instance, only for a trial on a secure screen that the
        // server has not verified.
        if (!trial || !secureScreen || serverVerified || trialAnnounced) return false;
        trialAnnounced = true;
        return true;
    }

    void opened(boolean permanent) {
        openedPermanent = permanent;
        closeAt = -1;
    }

    /** 关闭时间只设置一次；重复观察不会推迟关闭。 */
    void observe(boolean permanent, long nowElapsed) {
        // Losing permanent status cancels a pending close; a page opened while already permanent
        // never schedules one.
        if (!permanent) closeAt = -1;
        else if (!openedPermanent && closeAt < 0) closeAt = nowElapsed + ACTIVATED_NOTICE_MS;
    }

    boolean closeDue(long nowElapsed) { return closeAt >= 0 && nowElapsed >= closeAt; }

    /** 距离关闭的剩余时间；未安排关闭时为 -1。 */
    long closeDelay(long nowElapsed) {
        // Never negative once scheduled; an overdue close reports 0.
        return closeAt < 0 ? -1 : Math.max(0, closeAt - nowElapsed);
    }

    void closed() { closeAt = -1; }
}
