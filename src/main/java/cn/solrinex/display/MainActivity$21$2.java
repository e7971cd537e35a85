package cn.solrinex.display;

import android.os.SystemClock;

import java.util.concurrent.Callable;

class MainActivity$21$2 implements Callable<String> {
    final MainActivity$21 owner;

    MainActivity$21$2(MainActivity$21 owner) {
        this.owner = owner;
    }

    /**
     * Builds a plain-text report with one label and value per line. The status is passed through
     * AppLog.clean, and the boot flag reads as off when unset.
     */
    public String call() {
        return ("状态：" + AppLog.clean(MainActivity.access$4600(owner.this$0)) + '\n') + "彩种：" + MainActivity.access$5900(owner.this$0) + '\n' + "开机启动：" + (MainActivity.access$4700(owner.this$0).getBoolean("boot", false) ? "已开启" : "已关闭") + '\n' + "系统本次启动已运行毫秒：" + SystemClock.elapsedRealtime() + '\n' + "最近成功获取时间戳：" + MainActivity.access$3100(owner.this$0) + '\n';
    }
}
