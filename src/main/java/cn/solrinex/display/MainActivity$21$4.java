package cn.solrinex.display;

import java.util.concurrent.Callable;

class MainActivity$21$4 implements Callable<String> {
    final MainActivity$21 owner;
    final String raw;

    MainActivity$21$4(MainActivity$21 owner, String raw) {
        this.owner = owner;
        this.raw = raw;
    }

    /**
     * Saves settings sent from a phone. The message of any thrown exception is what gets reported
     * back.
     */
    public String call() throws Exception {
        MainActivity.access$6100(owner.this$0);
        // Saving is refused while access$6200 reports active.
        if (MainActivity.access$6200(owner.this$0).active()) {
                throw new Exception("请先确认或撤销试用设置");
        }
        DisplayConfig next = DisplayConfig.phoneFrom(raw, MainActivity.access$4700(owner.this$0).getBoolean("boot", false));
        // A differing endpoint is rejected before anything is written, so the data source can only
        // be changed on the TV.
        boolean endpointChanged = !next.endpoint.equals(MainActivity.access$5100(owner.this$0));
        if (endpointChanged) {
                throw new Exception("修改数据源请使用电视遥控器，在电视上确认");
        }
        // commit() writes synchronously and returns false on failure, so a failed save is reported
        // instead of being lost.
        if (!MainActivity.access$4700(owner.this$0).edit().putString("displayConfig", next.json().toString()).putString("endpoint", next.endpoint).putBoolean("boot", next.boot).commit()) {
                throw new Exception("保存失败，请重试");
        }
        AppLog.protectEndpoint(next.endpoint);
        AppLog.info("config.save", "LAN display settings saved boot=" + next.boot);
        // Kind and scope are read before the new config replaces the old one, so the comparison
        // below can detect a change.
        String previousKind = MainActivity.access$5900(owner.this$0);
        String previousScope = MainActivity.access$6300(owner.this$0);
        MainActivity.access$2902(owner.this$0, next);
        MainActivity.access$3302(owner.this$0, 0);
        if (endpointChanged) {
                MainActivity.access$5200(owner.this$0);
                MainActivity.access$3808(owner.this$0);
                MainActivity.access$4302(owner.this$0, false);
                owner.this$0.cachedSelection = MainActivity.access$2900(owner.this$0).endpoint;
                owner.this$0.settings();
                owner.this$0.refresh();
        } else {
                if (!previousKind.equals(MainActivity.access$5900(owner.this$0)) || !previousScope.equals(MainActivity.access$6300(owner.this$0))) {
                        MainActivity.access$6400(owner.this$0);
                }
        }
        owner.this$0.redrawBoard();
        return MainActivity.access$6000(owner.this$0);
    }
}
