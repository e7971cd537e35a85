package cn.solrinex.display;

import java.util.concurrent.Callable;

class MainActivity$21$3 implements Callable<String> {
    final MainActivity$21 owner;

    MainActivity$21$3(MainActivity$21 owner) {
        this.owner = owner;
    }

    /**
     * Exposes access$6000 as a Callable result. Exceptions propagate to the invoker.
     */
    public String call() throws Exception {
        return MainActivity.access$6000(owner.this$0);
    }
}
