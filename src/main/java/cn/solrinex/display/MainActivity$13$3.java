package cn.solrinex.display;

class MainActivity$13$3 implements Runnable {
    final MainActivity$13 owner;
    final String reason;

    MainActivity$13$3(MainActivity$13 owner, String reason) {
        this.owner = owner;
        this.reason = reason;
    }

    /**
     * Failure path for the current request generation. Failures from older requests are ignored.
     */
    public void run() {
        if (!owner.this$0.destroyed && owner.val$requestGeneration == MainActivity.access$3800(owner.this$0)) {
                MainActivity.access$4302(owner.this$0, false);
                // The counter is capped at 4, so it stays within 0..4 however many failures occur.
                owner.this$0.snapshotFailures = Math.min(4, owner.this$0.snapshotFailures + 1);
                MainActivity.access$4602(owner.this$0, "更新失败 · " + reason);
                owner.this$0.reconcileLicenseDisplay();
                owner.this$0.redrawBoard();
                MainActivity.access$4800(owner.this$0);
        }
    }
}
