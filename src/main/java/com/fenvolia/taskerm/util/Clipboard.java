/*
 * Static helpers around the clipboard and around other apps: a snapshot of the device clipboard,
 * the contents remembered when the last scene goes, starting this app's activities or another
 * app's launcher, package label and launcher lookups, and the previously used app from usage
 * events. The only shared state is lastContents, which onLastSceneDestroyed writes on the main
 * thread; volatile lets other threads see the new value. The remaining methods each read fresh
 * from the Context's system services or PackageManager.
 */
package com.fenvolia.taskerm.util;

import android.app.ActivityManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ActivityNotFoundException;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.fenvolia.taskerm.clipboard.ClipboardContents;
import com.fenvolia.taskerm.rx.RxScheduler;

import net.ixletro.android.taskerm.Log;
import net.ixletro.android.taskerm.Main;

import io.reactivex.Completable;

public class Clipboard {
    // what the device clipboard holds now
    public static ClipboardData getClipboardData(Context context) {
        ClipboardManager manager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // A missing clipboard service gives a ClipboardData with no clip, whose accessors then
        // return null instead of throwing.
        return new ClipboardData(manager == null ? null : manager.getPrimaryClip());
    }

    /**
     * Starts the app's own activity for the intent's action, with the mode's flags and the task's
     * ID; false when nothing takes it.
     */
    public static boolean launchIntent(Context context, Intent intent, int mode, int taskId) {
        // setPackage keeps the intent inside this app, so another app's activity with the same
        // action is never chosen; mode is OR-ed into the intent's existing flags.
        intent.setPackage(context.getPackageName()).addFlags(mode).putExtra(Main.EXTRA_TASK_ID, taskId);
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            Log.warn("Clipboard", "launchIntent: " + e.getMessage());
            return false;
        }
    }

    // what the clipboard held when the last scene went, for the clipboard change checks
    public static volatile ClipboardContents lastContents;

    public static Completable onLastSceneDestroyed(Context context) {
        // Nothing is read until the Completable is subscribed, and then it runs on the main
        // looper.
        return Completable.fromAction(() -> lastContents = ClipboardContents.Companion.fromClipboard(context))
                .subscribeOn(RxScheduler.mainScheduler);
    }

    // the class name of the package's launcher activity, which "package/name" app args hold
    public static String getAppName(Context context, String packageName) throws PackageManager.NameNotFoundException {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(packageName);
        // An uninstalled package and one without a launcher activity both end in
        // NameNotFoundException, so callers handle one exception.
        if (launch == null || launch.getComponent() == null)
            throw new PackageManager.NameNotFoundException(packageName);
        return launch.getComponent().getClassName();
    }

    // the label the user knows the app by
    public static String getLabel(Context context, String packageName, String fallback) {
        PackageManager pm = context.getPackageManager();
        try {
            ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
            return pm.getApplicationLabel(info).toString();
        } catch (PackageManager.NameNotFoundException e) {
            // fallback is returned as given, so it may be null if the caller passes null.
            return fallback;
        }
    }

    public static void launchApp(Context context, String packageName) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(packageName);
        // With no launcher nothing happens; NEW_TASK lets a non-Activity context start the
        // activity.
        if (launch != null)
            context.startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * The app that was in front before the present one, from the usage events of the last day.
     * This app itself doesn't count. Null without usage access or with no earlier app.
     */
    public static ComponentName getLastApp(Context context) {
        UsageStatsManager manager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        if (manager == null)
            return null;
        long now = System.currentTimeMillis();
        // The window is 24 × 60 × 60 × 1000 = 86,400,000 ms back from now.
        UsageEvents events = manager.queryEvents(now - 24 * 60 * 60 * 1000L, now);
        UsageEvents.Event event = new UsageEvents.Event();
        ComponentName current = null;
        ComponentName previous = null;
        // Trace with foreground moves A, A, this app, B, C: the second A repeats current and is
        // skipped, this app is skipped, B makes previous A, C makes previous B, so B is returned.
        while (events.getNextEvent(event)) {
            String packageName = event.getPackageName();
            // Because this app's own moves are dropped, A, this app, A still counts as one run of
            // A.
            if (event.getEventType() != UsageEvents.Event.MOVE_TO_FOREGROUND || packageName.equals(context.getPackageName()))
                continue;
            // Another activity of the current app doesn't shift current into previous.
            if (current != null && current.getPackageName().equals(packageName))
                continue;
            previous = current;
            current = new ComponentName(packageName, event.getClassName());
        }
        // Fewer than two distinct other apps in the window leaves previous null.
        return previous;
    }

    public static ActivityManager getActivityManager(Context context) {
        return (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    }

    // AppKiller force-stops through the system, which only a privileged install may do
    public static boolean canUseAppKiller(Context context) {
        return context.checkSelfPermission("android.permission.FORCE_STOP_PACKAGES") == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * A snapshot of one ClipData taken when built; the accessors read it, not the live clipboard.
     */
    public static class ClipboardData {
        private final ClipData clip;

        ClipboardData(ClipData clip) {
            this.clip = clip;
        }

        public ClipData.Item[] items() {
            // No clip gives null, but a clip with zero items gives an empty array, so callers must
            // tell the two apart.
            if (clip == null) {
                return null;
            }
            ClipData.Item[] items = new ClipData.Item[clip.getItemCount()];
            for (int i = 0; i < items.length; i++) {
                items[i] = clip.getItemAt(i);
            }
            return items;
        }

        public String[] mimeTypes() {
            // Goes through description(), so a missing clip gives null here as well.
            ClipDescription description = description();
            if (description == null) {
                return null;
            }
            String[] types = new String[description.getMimeTypeCount()];
            for (int i = 0; i < types.length; i++) {
                types[i] = description.getMimeType(i);
            }
            return types;
        }

        public ClipDescription description() {
            return clip == null ? null : clip.getDescription();
        }
    }
}
