package cn.solrinex.display;

class MainActivity$13$1 implements Runnable {
    final MainActivity$13 owner;

    MainActivity$13$1(MainActivity$13 owner) {
        this.owner = owner;
    }

    public void run() {
        // A newer request generation or a destroyed activity turns this into a no-op, so stale
        // checks never run.
        if (!owner.this$0.destroyed && owner.val$requestGeneration == MainActivity.access$3800(owner.this$0) && owner.this$0.licenses.shouldRefresh(false)) {
            owner.this$0.checkLicense();
        }
    }
}
