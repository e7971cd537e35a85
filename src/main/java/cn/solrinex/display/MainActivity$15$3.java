package cn.solrinex.display;

class MainActivity$15$3 implements Runnable {
    final MainActivity$15 owner;

    MainActivity$15$3(MainActivity$15 owner) {
        this.owner = owner;
    }

    public void run() {
        if (!MainActivity$15.access$5000(owner)) {
                return;
        }
        MainActivity.access$5200(owner.activity);
        // The random part spreads the delayed refresh between 1000 and 5000 ms.
        owner.activity.ui.postDelayed(new MainActivity$15$3$1(this), 1000 + ((long) (Math.random() * 4000.0d)));
    }
}
