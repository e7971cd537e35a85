package cn.solrinex.display;

class MainActivity$41$1 implements Runnable {
    final MainActivity$41 owner;

    MainActivity$41$1(MainActivity$41 owner) {
        this.owner = owner;
    }

    /**
     * Expires the trial only while the activity is visible and alive. Otherwise the call is
     * skipped, not deferred.
     */
    public void run() {
        if (owner.this$0.active && !owner.this$0.destroyed) {
                owner.this$0.expireTrial();
        }
    }
}
