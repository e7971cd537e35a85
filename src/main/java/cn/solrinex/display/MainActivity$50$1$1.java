package cn.solrinex.display;

import android.content.DialogInterface;

class MainActivity$50$1$1 implements DialogInterface.OnDismissListener {
    final MainActivity$50$1 owner;

    MainActivity$50$1$1(MainActivity$50$1 owner) {
        this.owner = owner;
    }

    /**
     * Clears the open-dialog flag so another dialog can show, and moves focus back to the view
     * from access$5500.
     */
    public void onDismiss(DialogInterface dialog) {
        owner.owner.activity.dialogOpen = false;
        MainActivity.access$5500(owner.owner.activity).requestFocus();
    }
}
