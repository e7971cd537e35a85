package cn.solrinex.display;

import android.app.AlertDialog;
import android.widget.ScrollView;
import android.widget.TextView;

class MainActivity$50$1 implements Runnable {
    final MainActivity$50 owner;
    final String preview;

    MainActivity$50$1(MainActivity$50 owner, String preview) {
        this.owner = owner;
        this.preview = preview;
    }

    /**
     * Shows at most one log dialog. It is skipped if the activity is destroyed, inactive, or
     * another dialog is open.
     */
    public void run() {
        if (!owner.activity.destroyed && owner.activity.active && !owner.activity.dialogOpen) {
                // The flag is set before show() and cleared only by the dismiss listener.
                owner.activity.dialogOpen = true;
                TextView text = new TextView(owner.activity);
                text.setTextSize(12.0f);
                text.setPadding(20, 16, 20, 16);
                text.setText(preview);
                // The scroll view lets a long log fit inside the dialog.
                ScrollView scrollView = new ScrollView(owner.activity);
                scrollView.addView(text);
                AlertDialog dialog = new AlertDialog.Builder(owner.activity).setTitle("彩映诊断日志").setView(scrollView).setPositiveButton("关闭", null).create();
                dialog.setOnDismissListener(new MainActivity$50$1$1(this));
                dialog.show();
        }
    }
}
