/*
 * Stops the app named in KillAppInput, choosing a method in this order: a root shell force-stop
 * when root is requested, then the AppKiller when Clipboard says it can be used, then an ADB Wifi
 * force-stop when available, and finally killBackgroundProcesses after a warning notification. A
 * missing package, a missing activity manager, a package containing "acore", or root requested but
 * unavailable each end in an error result. Each Rx call along the way is waited on with
 * blockingGet.
 */
package com.fenvolia.taskerm.action.app;

import android.app.ActivityManager;
import android.os.Bundle;

import com.fenvolia.taskerm.action.TaskerAction;
import com.fenvolia.taskerm.adb.ADB;
import com.fenvolia.taskerm.handlers.AppKiller;
import com.fenvolia.taskerm.helper.actions.execute.ExecuteAction;
import com.fenvolia.taskerm.notification.NotificationActionAdbWifi;
import com.fenvolia.taskerm.notification.NotificationIconResource;
import com.fenvolia.taskerm.notification.NotificationInfo;
import com.fenvolia.taskerm.util.AppBasic;
import com.fenvolia.taskerm.util.BundleUtil;
import com.fenvolia.taskerm.util.Clipboard;
import com.fenvolia.taskerm.util.CommandResult;
import com.fenvolia.taskerm.util.PermissionGranted;
import com.fenvolia.taskerm.util.PermissionResult;
import com.fenvolia.taskerm.util.ResultFactory;
import com.fenvolia.taskerm.util.Shell;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Regex;

import net.ixletro.android.taskerm.ExecuteService;
import net.ixletro.android.taskerm.Init;
import net.ixletro.android.taskerm.Log;
import net.ixletro.android.taskerm.R;
import net.ixletro.android.taskerm.TaskAction;

public final class KillAppExecute extends ExecuteAction<KillAppInput> {
    public KillAppExecute(ExecuteService service, TaskAction action, Bundle taskVars, TaskerAction<KillAppInput, ?, ?> actionBase) {
        super(service, action, taskVars, actionBase);
    }

    @Override // com.fenvolia.taskerm.helper.actions.execute.ExecuteAction
    public PermissionResult execute(KillAppInput input) {
        Intrinsics.checkParameterIsNotNull(input, "input");
        boolean useRoot = input.getUseRoot();
        AppBasic appPackage = input.getAppPackage();
        if (appPackage != null) {
            String packageName = appPackage.getPackageName();
            if (packageName != null) {
                // Root capability is queried only when the input asks for root; otherwise canRoot
                // stays false and is logged as false.
                boolean canRoot = useRoot ? Init.canRoot(getService(), true).blockingGet() : false;
                Log.info("E", "kill app: " + packageName + " root: " + useRoot + " canRoot: " + canRoot);
                // The activity manager is checked before any method is chosen, so its absence
                // fails the action on every path, including the root and ADB paths.
                ActivityManager activityManager = Clipboard.getActivityManager(getService());
                if (activityManager == null) {
                    getService().reportError(R.string.err_no_activity_manager, new Object[0]);
                    return ResultFactory.error(BundleUtil.getString(R.string.err_no_activity_manager, getService(), new Object[0]));
                }
                Regex coreRegex = new Regex("acore");
                // containsMatchIn matches anywhere in the name, so for example
                // "com.sample.acorefix" is refused just like any other package containing that
                // text.
                if (coreRegex.containsMatchIn(packageName)) {
                    String ignoredMessage = "killApp: ignoring package resembling Android core: " + packageName;
                    Log.warning("E", ignoredMessage);
                    return ResultFactory.error(ignoredMessage);
                }
                // The same force-stop command string serves both the root shell path and the ADB
                // path.
                String command = "am force-stop " + packageName;
                if (useRoot) {
                    // When root is requested but unavailable, the action fails outright and does
                    // not fall through to the AppKiller or ADB methods.
                    if (!canRoot) {
                        Log.warning("E", "killApp: can't root");
                        return ResultFactory.error("killApp: can't root");
                    }
                    // The shell's default timeout applies. On failure, the whole command result is
                    // put into the error text.
                    CommandResult commandResult = Shell.Companion.run(command).blockingGet();
                    if (commandResult.isSuccess()) {
                        return new PermissionGranted();
                    }
                    String errorMessage = "killApp: command not successful: " + commandResult;
                    Log.error("E", errorMessage);
                    return ResultFactory.error(errorMessage);
                }
                // The AppKiller counts as success only when kill returns exactly Boolean true;
                // false or null falls through to the ADB check.
                if (Clipboard.canUseAppKiller(getService()) && Intrinsics.areEqual(new AppKiller(getService(), packageName).kill(), Boolean.valueOf(true))) {
                    return new PermissionGranted();
                }
                Boolean hasAdbWifi = ADB.Companion.isAvailable(getService()).blockingGet();
                // A null availability result throws here instead of being treated as false.
                Intrinsics.checkExpressionValueIsNotNull(hasAdbWifi, "hasAdbWifi");
                if (hasAdbWifi) {
                    new ADB(getService()).runCommand(command, true).blockingGet();
                } else {
                    // No ADB Wifi: warn the user and fall back to killing background processes
                    NotificationInfo.Companion.show(getService(), "adbwifikillwarning", getString(R.string.an_kill_app),
                            getString(R.string.tip_action_requires_root_or_ADB_Wifi_root_equivalent),
                            new Function1<NotificationInfo, Unit>() {
                                @Override
                                public Unit invoke(NotificationInfo notification) {
                                    notification.setIcon(new NotificationIconResource(R.drawable.mw_hardware_security));
                                    notification.addAction(new NotificationActionAdbWifi(KillAppExecute.this.getService()));
                                    return Unit.INSTANCE;
                                }
                            }).blockingGet();
                    // This runs only after the notification call's blockingGet has returned.
                    // Unlike the other paths, it ends only the package's background processes
                    // rather than force-stopping it.
                    activityManager.killBackgroundProcesses(packageName);
                }
                // Both the ADB branch and the fallback branch end here with a granted result.
                return new PermissionGranted();
            }
        }
        // Reached when the input has no app, or the app has no package name.
        return ResultFactory.error("No app specified");
    }
}
