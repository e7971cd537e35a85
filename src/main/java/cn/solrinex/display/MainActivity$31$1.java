package cn.solrinex.display;

class MainActivity$31$1 implements Runnable {
    final MainActivity$31 owner;

    MainActivity$31$1(MainActivity$31 owner) {
        this.owner = owner;
    }

    /**
     * Starts a license check and then a data refresh, in that order.
     */
    public void run() {
        owner.this$0.checkLicense();
        owner.this$0.refresh();
    }
}
