/*
 * An editor helper for the kill-app action. After each item selection, it checks in the background
 * whether ADB Wifi is available. If it is not, it asks the user to confirm a warning that the
 * action needs root or ADB Wifi, and on a positive answer it opens the ADB Wifi help.
 */
package com.fenvolia.taskerm.action.app;

import com.fenvolia.taskerm.action.TaskerAction;
import com.fenvolia.taskerm.adb.ADB;
import com.fenvolia.taskerm.dialog.Dialogs;
import com.fenvolia.taskerm.helper.actions.ActionEditHelper;
import com.fenvolia.taskerm.rx.RxScheduler;
import com.fenvolia.taskerm.util.StringDialogKey;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import net.ixletro.android.taskerm.ActionEdit;
import net.ixletro.android.taskerm.R;

public final class KillAppEdit extends ActionEditHelper<KillAppInput> {
    @Override // com.fenvolia.taskerm.helper.actions.ActionEditHelper
    public void onItemSelected(int position) {
        super.onItemSelected(position);
        // Warn when ADB Wifi isn't available
        RxScheduler.runInBackground(new Function0<Unit>() {
            @Override
            public Unit invoke() {
                // Each blockingGet waits for its result, so the availability check, the
                // confirmation and the help screen run strictly one after another inside this
                // background task.
                Boolean adbAvailable = ADB.Companion.isAvailable(KillAppEdit.this.getActionEdit()).blockingGet();
                if (adbAvailable) {
                    return Unit.INSTANCE;
                }
                // The dialog key "adbwifikillwarning" is the same key KillAppExecute uses for its
                // warning notification.
                if (!Dialogs.confirm(KillAppEdit.this.getActionEdit(), R.string.an_adb_wifi,
                        R.string.tip_action_requires_root_or_ADB_Wifi_root_equivalent,
                        new StringDialogKey("adbwifikillwarning")).blockingGet().isPositive()) {
                    return Unit.INSTANCE;
                }
                Dialogs.showAdbWifiHelp(KillAppEdit.this.getActionEdit()).blockingGet();
                return Unit.INSTANCE;
            }
        });
    }

    public KillAppEdit(ActionEdit actionEdit, TaskerAction<KillAppInput, ?, ?> actionBase) {
        super(actionEdit, actionBase);
    }
}
