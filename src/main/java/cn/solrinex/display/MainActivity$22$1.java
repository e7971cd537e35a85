package cn.solrinex.display;

class MainActivity$22$1 implements Runnable {
    final MainActivity$22 owner;

    MainActivity$22$1(MainActivity$22 owner) {
        this.owner = owner;
    }

    /**
     * Runnable wrapper so access$6500 can be posted to a handler.
     */
    public void run() {
        MainActivity.access$6500(owner.this$0);
    }
}
