package cn.solrinex.display;

import android.os.SystemClock;

class MainActivity$13$2 implements Runnable {
    final MainActivity$13 owner;
    final Feed next;
    final String authorization;
    final String raw;

    MainActivity$13$2(MainActivity$13 owner, Feed next, String authorization, String raw) {
        this.owner = owner;
        this.next = next;
        this.authorization = authorization;
        this.raw = raw;
    }

    /**
     * Applies a fetched result only if it still belongs to the current request generation. Older
     * responses are dropped.
     */
    public void run() {
        if (!owner.this$0.destroyed && owner.val$requestGeneration == MainActivity.access$3800(owner.this$0)) {
                MainActivity.access$2602(owner.this$0, HistoryDisplay.merge(MainActivity.access$2600(owner.this$0), next));
                MainActivity.access$4302(owner.this$0, false);
                // Demo payloads never count as accepted data for the license.
                if (!next.demo) {
                    owner.this$0.licenses.dataAccepted(authorization);
                }
                owner.this$0.reconcileLicenseDisplay();
                MainActivity.access$4402(owner.this$0, raw);
                MainActivity.access$4502(owner.this$0, owner.val$selection);
                MainActivity.access$3102(owner.this$0, System.currentTimeMillis());
                // A success resets the failure counter that the failure path raises.
                owner.this$0.snapshotFailures = 0;
                MainActivity.access$3200(owner.this$0).contact(SystemClock.elapsedRealtime());
                MainActivity.access$4602(owner.this$0, next.demo ? "接口返回演示数据" : "数据已更新");
                AppLog.info("feed.fetch.ok", "games=" + owner.val$selection + " demo=" + next.demo);
                // Persists the raw payload with the address and selection it came from, plus the
                // success time, so cached data can be shown later. apply() writes asynchronously.
                MainActivity.access$4700(owner.this$0).edit().putString("cache", raw).putString("cacheEndpoint", owner.val$cacheAddress).putString("cacheSelection", owner.val$selection).putLong("lastSuccess", MainActivity.access$3100(owner.this$0)).apply();
                owner.this$0.redrawBoard();
                MainActivity.access$4800(owner.this$0);
        }
    }
}
