package cn.solrinex.display;

import android.os.SystemClock;

class MainActivity$15$1 implements Runnable {
    final MainActivity$15 owner;
    final String raw;

    MainActivity$15$1(MainActivity$15 owner, String raw) {
        this.owner = owner;
        this.raw = raw;
    }

    /**
     * Applies a pushed snapshot. It is ignored whenever MainActivity$15.access$5000 returns false.
     */
    public void run() {
        if (!MainActivity$15.access$5000(owner)) {
                return;
        }
        try {
                // A payload that fails to parse goes to the catch, which logs it, calls
                // access$5200 and falls back to a normal refresh.
                Feed parsed = new Feed(raw);
                MainActivity.access$2602(owner.activity, HistoryDisplay.merge(MainActivity.access$2600(owner.activity), parsed));
                MainActivity.access$4402(owner.activity, raw);
                MainActivity.access$3102(owner.activity, System.currentTimeMillis());
                MainActivity.access$3200(owner.activity).contact(SystemClock.elapsedRealtime());
                owner.activity.snapshotFailures = 0;
                AppLog.info("push.applied", "snapshot updated");
                MainActivity.access$4602(owner.activity, parsed.demo ? "实时连接 · 演示数据" : "实时连接 · 数据已更新");
                // Unlike the fetch path, this save writes no cacheSelection entry.
                MainActivity.access$4700(owner.activity).edit().putString("cache", raw).putString("cacheEndpoint", MainActivity.access$5100(owner.activity)).putLong("lastSuccess", MainActivity.access$3100(owner.activity)).apply();
                owner.activity.redrawBoard();
        } catch (Exception exception) {
                AppLog.error("push.apply.failed", exception);
                MainActivity.access$5200(owner.activity);
                owner.activity.refresh();
        }
    }
}
