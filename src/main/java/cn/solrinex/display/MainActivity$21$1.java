package cn.solrinex.display;

import java.util.concurrent.Callable;

class MainActivity$21$1 implements Callable<String> {
    final MainActivity$21 owner;
    final String raw;

    MainActivity$21$1(MainActivity$21 owner, String raw) {
        this.owner = owner;
        this.raw = raw;
    }

    /**
     * Wraps access$5700 as a Callable. Any exception it throws propagates to the caller.
     */
    public String call() throws Exception {
        return MainActivity.access$5700(owner.this$0, raw);
    }
}
