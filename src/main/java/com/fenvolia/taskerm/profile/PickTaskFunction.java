/*
 * Lists the store's task names, as ProjectLookup hands them back in alphabetical sort order, and
 * returns the chosen name as a String.
 */
package com.fenvolia.taskerm.profile;

import android.app.Activity;

import io.reactivex.Single;

import com.fenvolia.taskerm.dialog.Dialogs;

import net.ixletro.android.taskerm.ProjectLookup;
import net.ixletro.android.taskerm.Task;

import kotlin.jvm.functions.Function4;
import kotlin.jvm.internal.Lambda;

final class PickTaskFunction extends Lambda<Single<String>> implements Function4<Activity, ProfileVariable, Boolean, Long, Single<String>> {
    public static final PickTaskFunction INSTANCE = new PickTaskFunction();

    PickTaskFunction() {
        super(4);
    }

    @Override
    public Single<String> invoke(Activity activity, ProfileVariable profileVariable, Boolean flag, Long timeoutMs) {
        // The named tasks of the store, by name.
        return Dialogs.dialogPickString(activity, ProfileVariableHelper.getTitle(profileVariable), () -> {
            // The store is looked up inside the supplier, so it is read when Dialogs asks for the
            // list rather than when invoke is called.
            ProjectLookup store = ProjectLookup.getStore(activity);
            return store.getTaskItems(store.getTasks(-1, Task.SortOrder.Alpha));
        });
    }
}
