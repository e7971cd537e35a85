package cn.solrinex.display;

class MainActivity$10$1 implements Runnable {
    final MainActivity$10 owner;

    MainActivity$10$1(MainActivity$10 owner) {
        this.owner = owner;
    }

    /**
     * Finishes startup by loading settings and local data. It does nothing if the activity was
     * destroyed in the meantime.
     */
    public void run() {
        if (owner.this$0.destroyed) {
                return;
        }
        owner.this$0.settings();
        owner.this$0.loadLocal();
        owner.this$0.startupReady = true;
        if (owner.this$0.active) {
                // Keeps the splash visible for at least 3000 ms. For example, 1200 ms elapsed
                // gives an 1800 ms delay, and the delay is never negative.
                owner.this$0.ui.postDelayed(MainActivity.access$3700(owner.this$0), Math.max(0L, 3000L - owner.this$0.splash.elapsed()));
        }
    }
}
