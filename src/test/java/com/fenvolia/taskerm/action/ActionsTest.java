/*
 * Runs single task actions through ExecuteService under Robolectric and checks the local variables
 * each leaves behind, above all %errmsg when it fails. run adds the actions to a task and starts
 * it with ExecuteService.startTask. It then reads the service intent this sends back from the
 * shadow application, builds the service, hands it the intent and polls until the task has
 * finished. action fills a TaskAction's arguments from Java values, vars builds the starting
 * locals, and get reads a result. Some tests first set up fakes: camera info, a calendar content
 * provider, usage events with a launcher entry, or the action editor with its dialogs.
 */
package com.fenvolia.taskerm.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ResolveInfo;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import net.ixletro.android.taskerm.ActionEdit;
import net.ixletro.android.taskerm.ExecuteService;
import net.ixletro.android.taskerm.R;
import net.ixletro.android.taskerm.Task;
import net.ixletro.android.taskerm.TaskAction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ActionsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    // runs the actions as one task, as the editor's play button does, and waits for its end
    private Task run(Bundle locals, TaskAction... actions) throws InterruptedException {
        Task task = new Task(1);
        for (TaskAction a : actions)
            task.addAction(a);
        // Robolectric only records this service start, so the intent is taken back and delivered
        // by hand below; buildService's create runs onCreate but not onStartCommand.
        ExecuteService.startTask(app, task, 0, -1, -1, -1, -1, null, null, null, locals);
        Intent intent = shadowOf(app).getNextStartedService();
        ExecuteService service = Robolectric.buildService(ExecuteService.class, intent).create().get();
        service.onStartCommand(intent, 0, 1);
        // Polls every 10 ms for at most about 20 s; on a timeout the task is returned anyway and
        // the assertions that follow fail.
        for (int i = 0; i < 2000 && !(task.isDone() && !task.isRunning()); i++)
            Thread.sleep(10);
        return task;
    }

    private static Bundle vars(String... namesAndValues) {
        Bundle b = new Bundle();
        // Reads the arguments as name, value pairs; an odd count throws on the missing value.
        for (int i = 0; i < namesAndValues.length; i += 2)
            b.putString(namesAndValues[i], namesAndValues[i + 1]);
        return b;
    }

    private static TaskAction action(int code, Object... args) {
        TaskAction a = new TaskAction(code);
        // Argument i takes the i-th value, and null or other types leave it unset, so action(371,
        // "%a,%ab", "%rows", 0, "-", null, null) sets text 0, text 1, int 2 and text 3 only.
        for (int i = 0; i < args.length; i++) {
            if (args[i] instanceof String)
                a.setTextArg(i, (String) args[i]);
            else if (args[i] instanceof Integer)
                a.setIntArg(i, (Integer) args[i]);
            else if (args[i] instanceof Boolean)
                a.setBoolArg(i, (Boolean) args[i]);
        }
        return a;
    }

    private static String get(Task task, String name) {
        return task.getLocalVariables().getString(name);
    }

    // Format Date/Time: input type, input, input format, input separator, zone, offsets, offset type,
    // output formats, output format separator, names, maths, all details
    private static TaskAction formatDateTime(int type, String input, String inputFormat, String zone, String offsets, int offsetType, String formats, String names, boolean maths) {
        // Positions 3 and 8, the input and output format separators, are left unset, and all
        // details is off.
        return action(369, type, input, inputFormat, null, zone, offsets, offsetType, formats, null, names, maths, false);
    }

    @Test
    public void formatDateTimeWritesEachFormatOfTheShiftedTimeInTheZone() throws Exception {
        // Input 0 shifted by 3600 s gives 3 600 000 ms, which is 01:00 UTC on 1970-01-01, or 10:00
        // in Tokyo at nine hours ahead.
        Task task = run(null, formatDateTime(3, "0", null, "Asia/Tokyo", "3600", 0, "yyyy-MM-dd,HH:mm", "%time,%date", false));

        // the extra names take the first values, the first name the one after them
        assertEquals("1970-01-01", get(task, "%date"));
        assertEquals("10:00", get(task, "%time"));
        assertEquals("3600000", get(task, "%dt_millis"));
        assertNull(get(task, "%errmsg"));
    }

    @Test
    public void formatDateTimeReadsEachInputType() throws Exception {
        Task task = run(vars("%secs", "60"),
                formatDateTime(1, "90000", null, "UTC", null, 0, "HH:mm:ss", "%millis", false),
                formatDateTime(2, "90000", null, "Asia/Tokyo", null, 0, "HH:mm:ss", "%millisutc", false),
                formatDateTime(4, "%secs*2", null, "UTC", null, 0, "HH:mm:ss", "%maths", true),
                formatDateTime(5, "2020-05-06T12:08:09Z", null, null, "172800", 1, "yyyy-MM-dd", "%iso", false),
                formatDateTime(6, "06/05/2020,07/05/2020", "dd/MM/yyyy", null, null, 0, "dd MMM", "%custom", false),
                formatDateTime(0, null, null, null, null, 0, "yyyy", "%v", false));

        assertEquals("00:01:30", get(task, "%millis"));
        // The second action formats in Tokyo yet still gives 00:01:30 for 90 000 ms, the same as
        // the UTC one.
        assertEquals("00:01:30", get(task, "%millisutc"));
        // %secs*2 with %secs at 60 is 120, read as seconds: 00:02:00.
        assertEquals("00:02:00", get(task, "%maths"));
        // 2020-05-06 plus 172 800 s, two days, is 2020-05-08.
        assertEquals("2020-05-08", get(task, "%iso"));
        // The comma splits the custom input into two dates, so the one name becomes the array
        // %custom1, %custom2.
        assertEquals("06 May", get(task, "%custom1"));
        assertEquals("07 May", get(task, "%custom2"));
        // Input type 0 with no input formats the time now, so only the current year can be
        // checked.
        assertEquals(String.valueOf(java.util.Calendar.getInstance().get(java.util.Calendar.YEAR)), get(task, "%v"));
    }

    @Test
    public void formatDateTimeErrorsOnABadInput() throws Exception {
        Task task = run(null, formatDateTime(1, "soon", null, null, null, 0, "yyyy", "%out", false));
        assertEquals("Invalid millis \"soon\"", get(task, "%errmsg"));
        // A failed parse leaves the output name unset.
        assertNull(get(task, "%out"));

        task = run(null, formatDateTime(6, "06/05/2020", null, null, null, 0, "yyyy", "%out", false));
        // The custom input type needs its input format.
        assertEquals("No custom format provided", get(task, "%errmsg"));
    }

    // Join Arrays: input arrays, output, type (0 simple, 1 formatted), joiner, format, output joiner
    @Test
    public void joinArraysJoinsRowsWithASeparatorAndWithAFormat() throws Exception {
        // Both arrays have two elements. The simple join writes one output element per row, joined
        // by "-". The formatted one fills the format for each row and joins the rows with ";".
        Task task = run(vars("%a1", "1", "%a2", "2", "%ab1", "x", "%ab2", "y"),
                action(371, "%a,%ab", "%rows", 0, "-", null, null),
                action(371, "%a,%ab", "%joined", 1, null, "%a=%ab", ";"));

        assertEquals("1-x", get(task, "%rows1"));
        assertEquals("2-y", get(task, "%rows2"));
        assertEquals("1=x;2=y", get(task, "%joined"));
    }

    @Test
    public void joinArraysRefusesArraysOfOtherSizesAndNamesThatAreNoVariables() throws Exception {
        Task task = run(vars("%a1", "1", "%a2", "2", "%b1", "x"), action(371, "%a,%b", "%rows", 0, "-", null, null));
        // The size check leaves no output behind.
        assertEquals("All arrays must be the same size. %a has 2 elements while %b has 1 elements", get(task, "%errmsg"));
        assertNull(get(task, "%rows1"));

        task = run(null, action(371, "a", "%rows", 0, "-", null, null));
        // Each array name must be a variable with %.
        assertEquals("Invalid array name: a", get(task, "%errmsg"));
    }

    @Test
    public void cameraTakesAPhotoToTheFile() throws Exception {
        // Registers camera 0 so the action has one to open.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        File photo = new File(app.getFilesDir(), "photo.jpg");

        // The file path holds %name, expanded to photo before the picture is saved.
        Task task = run(vars("%name", "photo"), action(367, app.getFilesDir() + "/%name.jpg"));

        assertTrue(photo.exists());
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertNull(get(task, "%errmsg"));
    }

    @Test
    public void cameraIsUnavailableWithoutACamera() throws Exception {
        // No camera info, so the action finds no camera.
        ShadowCamera.clearCameraInfo();
        Task task = run(null, action(367, new File(app.getFilesDir(), "photo.jpg").getPath()));
        assertEquals("Camera isn't available on this device", get(task, "%errmsg"));
    }

    // rows of the instances between the two times in the path, as the calendar provider gives them
    public static class Calendar extends ContentProvider {
        /**
         * The URI of the last query; it is static so the test can read it after the run, and all
         * tests share it.
         */
        static Uri asked;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            asked = uri;
            // MatrixCursor rejects a row whose length differs from the projection, so the action
            // must ask for eight columns. By the assertions, the first, second, third, fifth,
            // sixth and eighth are title, description, start time, location, all day and
            // availability.
            MatrixCursor rows = new MatrixCursor(projection);
            rows.addRow(new Object[]{"Dentist", "Check-up", "1000", "2000", "Main St", "0", "UTC", "0"});
            rows.addRow(new Object[]{"Holiday", null, "3000", "4000", null, "1", "UTC", "1"});
            return rows;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void calendarEventsBetweenTwoTimesGoIntoTheCeVariables() throws Exception {
        // Registers the fake under the calendar provider's authority so the action's query reaches
        // it.
        Robolectric.buildContentProvider(Calendar.class).create("com.android.calendar");

        Task task = run(vars("%from", "500"), action(368, "%from", "5000"));

        // %from is expanded to 500 before both times go into the instances path.
        assertEquals("content://com.android.calendar/instances/when/500/5000", Calendar.asked.toString());
        assertEquals("Dentist", get(task, "%ce_title1"));
        assertEquals("Holiday", get(task, "%ce_title2"));
        assertEquals("Main St", get(task, "%ce_location1"));
        // A null description becomes an empty string, and "0" and "1" become false and true.
        assertEquals("", get(task, "%ce_description2"));
        assertEquals("false", get(task, "%ce_all_day1"));
        assertEquals("true", get(task, "%ce_all_day2"));
        assertEquals("3000", get(task, "%ce_start_time2"));
        assertEquals("true", get(task, "%ce_available2"));
    }

    private static TaskAction killApp(String pkg, boolean useRoot) {
        // Argument 0 is skipped here and set to the app below; argument 1 is the root choice.
        TaskAction a = action(18, null, useRoot);
        a.setAppArgValue(0, pkg, null, pkg);
        return a;
    }

    @Test
    public void killAppWithRootRefusedHereGivesItsError() throws Exception {
        Task task = run(null, killApp("com.example.app", true));
        // no su, or a root shell without Android's am: either way the root path fails
        assertTrue(get(task, "%errmsg"), get(task, "%errmsg").startsWith("killApp: "));
        // No background kill followed the failed root attempt.
        assertNull(shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).getBackgroundPackage());
    }

    @Test
    public void killAppWithoutRootWarnsAndKillsTheBackgroundProcesses() throws Exception {
        Task task = run(null, killApp("com.example.app", false));

        assertNull(get(task, "%errmsg"));
        // The first posted notification is the warning, with an ADB Wifi action.
        Notification warning = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("Kill App", warning.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("ADB Wifi", warning.actions[0].title.toString());
        // The shadow records the package given to killBackgroundProcesses.
        assertEquals("com.example.app", shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).getBackgroundPackage());
    }

    @Test
    public void killAppRefusesThePhoneCoreAndANoApp() throws Exception {
        // A package resembling the Android core is refused with its own message, and a kill action
        // with no app argument fails with another.
        Task task = run(null, killApp("android.process.acore", false));
        assertEquals("killApp: ignoring package resembling Android core: android.process.acore", get(task, "%errmsg"));

        task = run(null, action(18));
        assertEquals("No app specified", get(task, "%errmsg"));
    }

    // the dialog the main looper shows next, other than the one given
    private static AlertDialog nextDialog(AlertDialog shown) throws InterruptedException {
        // Polls up to 500 times, 10 ms apart, about 5 s in all, idling the main looper so posted
        // dialogs show. After that the latest dialog is returned even if it is still the given
        // one.
        for (int i = 0; i < 500 && ShadowAlertDialog.getLatestAlertDialog() == shown; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void killAppEditorWarnsWhenAdbWifiIsUnavailable() throws Exception {
        Intent intent = new Intent(app, ActionEdit.class).putExtra("actionindex", -1).putExtra("actioncode", 18);
        ActionEdit edit = Robolectric.buildActivity(ActionEdit.class, intent).setup().get();

        // Selecting value 1 in the editor brings up the warning dialog.
        edit.onValueSelected(1);
        AlertDialog warning = nextDialog(null);
        assertEquals("ADB Wifi", shadowOf(warning).getTitle().toString());
        assertEquals(app.getString(R.string.tip_action_requires_root_or_ADB_Wifi_root_equivalent), shadowOf(warning).getMessage().toString());

        // going on shows what ADB Wifi is
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog help = nextDialog(warning);
        assertEquals(app.getString(R.string.adb_wifi_help), shadowOf(help).getMessage().toString());
    }

    @Test
    public void loadLastAppLaunchesTheAppBeforeThePresentOne() throws Exception {
        ShadowUsageStatsManager usage = shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE));
        // Adds two foreground events one second apart, 9 s and 8 s ago. Maps is the latest and so
        // the present app, and mail is the one before it.
        long time = System.currentTimeMillis() - 10000;
        for (String pkg : new String[]{"com.example.mail", "com.example.maps"})
            usage.addEvent(ShadowUsageStatsManager.EventBuilder.buildEvent().setPackage(pkg).setClass(pkg + ".Main")
                    .setTimeStamp(time += 1000).setEventType(UsageEvents.Event.MOVE_TO_FOREGROUND).build());
        // Only mail gets a launcher entry, so only it can be launched.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.mail");
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName("com.example.mail", "com.example.mail.Main"));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(launcher, info);

        Task task = run(null, action(22));

        assertNull(get(task, "%errmsg"));
        assertEquals("com.example.mail", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void loadLastAppWithNoLastAppGivesAnError() throws Exception {
        Task task = run(null, action(22));
        // No usage events are recorded in this test.
        assertEquals("Couldn't find a last app to launch", get(task, "%errmsg"));
    }
}
