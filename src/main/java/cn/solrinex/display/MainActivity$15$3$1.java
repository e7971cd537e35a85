package cn.solrinex.display;

class MainActivity$15$3$1 implements Runnable {
    final MainActivity$15$3 owner;

    MainActivity$15$3$1(MainActivity$15$3 owner) {
        this.owner = owner;
    }

    public void run() {
        // Refreshes only while active and not destroyed, and only if no newer request generation
        // has started.
        if (owner.owner.activity.active && !owner.owner.activity.destroyed && owner.owner.val$currentGeneration == MainActivity.access$3800(owner.owner.activity)) {
                owner.owner.activity.refresh();
        }
    }
}
