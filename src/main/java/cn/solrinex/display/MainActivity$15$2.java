package cn.solrinex.display;

import android.os.SystemClock;

class MainActivity$15$2 implements Runnable {
    final MainActivity$15 owner;
    final boolean connected;

    MainActivity$15$2(MainActivity$15 owner, boolean connected) {
        this.owner = owner;
        this.connected = connected;
    }

    public void run() {
        if (!MainActivity$15.access$5000(owner)) {
                return;
        }
        // Only a change from connected to disconnected counts as a drop. Repeated disconnect
        // reports schedule nothing new.
        boolean wasDrop = MainActivity.access$5300(owner.activity) && !connected;
        MainActivity.access$5302(owner.activity, connected);
        if (connected) {
                owner.activity.snapshotFailures = 0;
        }
        if (wasDrop) {
                owner.activity.ui.removeCallbacks(MainActivity.access$5400(owner.activity));
                // Removing first leaves at most one pending fallback. The random part gives a
                // delay between 3000 and 5000 ms.
                owner.activity.ui.postDelayed(MainActivity.access$5400(owner.activity), 3000 + ((long) (Math.random() * 2000.0d)));
                AppLog.info("push.recovery.scheduled", "fallback within 3-5 seconds");
        }
        if (connected) {
                MainActivity.access$3200(owner.activity).contact(SystemClock.elapsedRealtime());
        }
        // The demo marker is added only when a snapshot exists and is flagged as demo.
        MainActivity.access$4602(owner.activity, connected ? new StringBuilder().append("实时连接").append(MainActivity.access$2600(owner.activity) != null && MainActivity.access$2600(owner.activity).demo ? " · 演示数据" : "").toString() : "连接中断 · 本地缓存显示，自动重连");
        owner.activity.redrawBoard();
    }
}
