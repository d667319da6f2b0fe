/*
 * Robolectric tests of Main, plus static helpers that MacroEditViewTest reuses: launch records
 * every controller in a shared static list that leaveAll pauses after each test, start gets past
 * the licence screen, and editor finds the task editor. Tests reach dialogs through their fragment
 * tags ("radio", "newtask", "taskoptions", "uilock"), polling because the task list loads in the
 * background, and they feed results of started activities back by hand with receiveResult. The
 * tests cover task picking and creation, launchTask, saving on leave, Task Properties with typed
 * variable pickers, running and stepping, scenes, the UI lock and the licence flow across
 * recreation.
 */
package net.ixletro.android.taskerm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenvolia.oldtaskercompat.actions.GenericActionActivityEditWidgetV2;
import com.fenvolia.taskerm.profile.ProfileVariable;
import com.fenvolia.taskerm.profile.ProfileVariableType;
import com.fenvolia.taskerm.profile.ProfileVariableTypeTest;
import com.fenvolia.taskerm.profile.ProfileVariables;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    private Application app;

    @Before
    public void setUp() {
        // The application is taken fresh in each setUp, since Robolectric provides a new one per
        // test.
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Static so that leaveAll, called from MacroEditViewTest's own instance, sees controllers
     * started through either class; leaveAll clears it.
     */
    private static final List<ActivityController<Main>> started = new ArrayList<>();

    static ActivityController<Main> launch(Intent intent) {
        // setup() runs the activity through create, start and resume before it is recorded.
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class, intent).setup();
        started.add(controller);
        return controller;
    }

    // Main.isActive() is static: a Main left in front would hold off Task.launchTask in later tests
    @After
    public void leaveAll() {
        for (ActivityController<Main> controller : started) {
            if (controller.get().isResumed())
                controller.pause();
        }
        started.clear();
    }

    // Main as the app starts it: the licence screen first, left by its button ("Later" in the trial)
    static ActivityController<Main> start(Intent intent) {
        ActivityController<Main> controller = launch(intent);
        Main main = controller.get();
        // The activity is expected to ask for the Licence screen first; a Main already licensed
        // would make this assertion fail.
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Licence.class.getName(), asked.intent.getComponent().getClassName());
        Licence licence = Robolectric.buildActivity(Licence.class, asked.intent).setup().get();
        // The exit button sets the Licence result code, which is passed back with no data intent.
        licence.findViewById(R.id.button_exit).performClick();
        shadowOf(main).receiveResult(asked.intent, shadowOf(licence).getResultCode(), null);
        return controller;
    }

    static MacroEditView editor(Activity main) {
        // Assumes the editor is the only or first view added to the content frame.
        return (MacroEditView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
    }

    // idles until the dialog fragment shows: the task list loads in the background
    static AlertDialog dialog(Activity activity, String tag) throws InterruptedException {
        // Up to 500 passes, each draining the main looper and then sleeping 10 ms, so about five
        // seconds of wall time before the AssertionError.
        for (int i = 0; i < 500; i++) {
            idle();
            DialogFragment f = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
            // A fragment found by tag is not enough: its dialog must exist and be showing.
            if (f != null && f.getDialog() != null && f.getDialog().isShowing())
                return (AlertDialog) f.getDialog();
            Thread.sleep(10);
        }
        throw new AssertionError("no dialog " + tag);
    }

    private static <T extends View> List<T> views(View view, Class<T> type, List<T> found) {
        // Depth-first, checking the view itself before its children, so results follow layout
        // order; e.g. the last Spinner found is the one in the row added last.
        if (type.isInstance(view))
            found.add(type.cast(view));
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            views(((ViewGroup) view).getChildAt(i), type, found);
        return found;
    }

    private static <T extends View> List<T> views(AlertDialog d, Class<T> type) {
        return views(d.getWindow().getDecorView(), type, new ArrayList<>());
    }

    private static ListView picker(Activity main) throws InterruptedException {
        // The picker is the first ListView in the "radio" dialog fragment.
        return views(dialog(main, "radio"), ListView.class).get(0);
    }

    private static void pick(Activity main, String name) throws InterruptedException {
        ListView list = picker(main);
        for (int i = 0; i < list.getCount(); i++) {
            // Every item whose text equals the name is clicked, with no view and the position as
            // id; the loop does not stop at the first match.
            if (list.getItemAtPosition(i).toString().equals(name))
                list.performItemClick(null, i, i);
        }
        idle();
    }

    private static void enter(AlertDialog d, String text) {
        // The text box is the dialog's android.R.id.edit field; the IME done action submits it as
        // a user would.
        EditText box = d.findViewById(android.R.id.edit);
        box.setText(text);
        box.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
    }

    // Task Properties from the menu, a row added for each type and named % and the type's id
    private static AlertDialog properties(Main main, ProfileVariableType... types) throws InterruptedException {
        // Menu item 68 opens Task Properties in the "taskoptions" fragment dialog.
        shadowOf(main).clickMenuItem(68);
        AlertDialog d = dialog(main, "taskoptions");
        for (int i = 0; i < types.length; i++) {
            labelled(d, Button.class, R.string.pl_add, 0).performClick();
            List<Spinner> spinners = views(d, Spinner.class);
            // The new row's spinner is the last one in the dialog, set to the type's index among
            // the supported types.
            spinners.get(spinners.size() - 1).setSelection(ProfileVariableType.Companion.getSupported().indexOf(types[i]));
            // e.g. a Number row becomes "%n", as the expected "%n=3 Number" in
            // taskPropertiesAreWrittenIntoTheTask shows.
            labelled(d, EditText.class, R.string.pl_name, i).setText("%" + types[i].getTypeId());
        }
        return d;
    }

    // the i-th view of the dialog with labelRes as its text or hint: the variable rows' views
    private static <T extends TextView> T labelled(AlertDialog d, Class<T> type, int labelRes, int i) {
        String label = d.getContext().getString(labelRes);
        List<T> found = new ArrayList<>();
        for (T view : views(d, type)) {
            // Matches by text or by hint; a missing hint compares as the string "null", which no
            // label equals here.
            if (label.equals(view.getText().toString()) || label.equals(String.valueOf(view.getHint())))
                found.add(view);
        }
        // Throws IndexOutOfBoundsException when fewer than i + 1 views carry the label.
        return found.get(i);
    }

    // the value field of row i
    private static EditText value(AlertDialog d, int i) {
        return labelled(d, EditText.class, R.string.pl_value, i);
    }

    // runs the picker of row i
    private static void pick(AlertDialog d, int i) {
        labelled(d, Button.class, R.string.bl_choose, i).performClick();
        idle();
    }

    private static String vars(Iterable<ProfileVariable> vars) {
        List<String> found = new ArrayList<>();
        // Each variable prints as name=value Type, e.g. "%n=3 Number"; an empty value leaves "%t=
        // Text".
        for (ProfileVariable pv : vars)
            found.add(pv.getName() + "=" + pv.getValue() + " " + pv.getType());
        return found.toString();
    }

    private Task stored(String name, int actions) {
        // Each action has code 30; the task is stored and the same object is returned.
        Task task = ProjectLookup.createTask(-1);
        task.setName(name);
        for (int i = 0; i < actions; i++)
            task.addAction(new TaskAction(30));
        ProjectLookup.getStore(app).mergeTask(task);
        return task;
    }

    @Test
    public void pickerOpensANewNamedTask() throws InterruptedException {
        stored("Taken", 1);
        Main main = start(null).get();
        // The first picker entry is the new-task entry.
        assertEquals(app.getString(R.string.dialog_entry_new_task), picker(main).getItemAtPosition(0).toString());
        picker(main).performItemClick(null, 0, 0);

        // a name in use is refused and asked for again
        enter(dialog(main, "newtask"), "Taken");
        // Entering a name already stored shows the macroedit_err_nameexists toast, and the
        // "newtask" dialog is shown again.
        assertEquals(app.getString(R.string.macroedit_err_nameexists), ShadowToast.getTextOfLatestToast());
        enter(dialog(main, "newtask"), " Fresh ");
        // The name is trimmed: " Fresh " becomes "Fresh", both as the task name and the action bar
        // subtitle.
        assertEquals("Fresh", editor(main).getTask().getName());
        assertEquals("Fresh", main.getActionBar().getSubtitle());
    }

    @Test
    public void launchTaskOpensItAtTheAction() {
        Task task = stored("Launched", 30);
        // not while the UI is in front
        ActivityController<Main> front = start(null);
        assertFalse(Task.launchTask(app, "test", "Launched", null, null, false, false).isSuccess());
        front.pause();

        // Once Main is paused, launchTask succeeds and starts an activity, which the test then
        // starts as Main.
        assertTrue(Task.launchTask(app, "test", "Launched", "25", null, false, false).isSuccess());
        Main main = start(shadowOf(app).getNextStartedActivity()).get();
        idle();
        assertEquals(task.getId(), editor(main).getTask().getId());
        // The action given as "25" puts action 24 at the top of the editor's list.
        assertEquals(24, editor(main).getTopAction());
    }

    @Test
    public void leavingSavesTheTaskForTheNextStart() throws InterruptedException {
        ActivityController<Main> controller = start(null);
        picker(controller.get()).performItemClick(null, 0, 0);
        enter(dialog(controller.get(), "newtask"), "Kept");
        int id = editor(controller.get()).getTask().getId();
        // A new task is not in the store while it is being edited; tearing Main down stores it
        // under its id.
        assertNull(ProjectLookup.getStore(app).getTaskById(id));
        controller.pause().stop().destroy();
        assertEquals("Kept", ProjectLookup.getStore(app).getTaskById(id).getName());

        Main main = start(null).get();
        pick(main, "Kept");
        assertEquals(id, editor(main).getTask().getId());
    }

    @Test
    public void taskPropertiesAreWrittenIntoTheTask() throws InterruptedException {
        Task task = stored("Props", 1);
        // The intent extra opens the stored task directly, skipping the picker.
        Main main = start(new Intent().putExtra(Main.EXTRA_TASK_ID, task.getId())).get();
        MacroEditView editor = editor(main);
        // the priority is offered only to hosts that set flag 32
        editor.setFlag(32, true);
        AlertDialog d = properties(main, ProfileVariableType.Number, ProfileVariableType.Text);
        List<CheckBox> checks = views(d, CheckBox.class);
        checks.get(0).setChecked(true);
        checks.get(1).setChecked(false);
        // Spinner 0 at index 2 gives repeat type 2, and the first NumberPicker at 9 gives priority
        // 9.
        views(d, Spinner.class).get(0).setSelection(2);
        views(d, NumberPicker.class).get(0).setValue(9);
        value(d, 0).setText("3");
        List<EditText> texts = views(d, EditText.class);
        // The last EditText in the dialog holds the task comment.
        texts.get(texts.size() - 1).setText("A note");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        Task edited = editor.getTask();
        // Checkbox 0 on and checkbox 1 off give stay-awake on and notification display off.
        assertTrue(edited.isStayAwake());
        assertFalse(edited.isShowInNotification());
        assertEquals(2, edited.getRepeatType());
        assertEquals(9, edited.getPriority());
        assertEquals("A note", edited.getComment());
        assertEquals("[%n=3 Number, %t= Text]", vars(edited.getTaskVariables()));
    }

    @Test
    public void taskVariablesArePickedByTheirTypes() throws InterruptedException, IOException {
        Task task = stored("Picks", 1);
        File dir = new File(app.getFilesDir(), "pick");
        File a = new File(dir, "a.txt");
        File b = new File(dir, "b.txt");
        // Two empty files in one directory, so the file browser has known entries to list.
        assertTrue(dir.mkdirs() && a.createNewFile() && b.createNewFile());
        ProfileVariableTypeTest.addApp(app, Intent.CATEGORY_LAUNCHER, "com.notes", "Notes");
        ActivityController<Main> controller = start(new Intent().putExtra(Main.EXTRA_TASK_ID, task.getId()));
        AlertDialog d = properties(controller.get(), ProfileVariableType.Date, ProfileVariableType.TimeZone, ProfileVariableType.File,
                ProfileVariableType.App, ProfileVariableType.FileSystemPicker);

        // Rows 0 to 4 follow the types' order: Date, TimeZone, File, App, FileSystemPicker.
        value(d, 0).setText("2024-3-7");
        value(d, 2).setText(b.getPath());
        value(d, 4).setText(a.getPath());

        // the date starts at the value and is stored padded; a cancelled pick leaves the value
        pick(d, 0);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so "2024-3-7" opens at year 2024, month 2, day 7.
        assertEquals(Arrays.asList(2024, 2, 7), Arrays.asList(date.getDatePicker().getYear(), date.getDatePicker().getMonth(), date.getDatePicker().getDayOfMonth()));
        date.updateDate(2025, 0, 9);
        ProfileVariableTypeTest.press(DialogInterface.BUTTON_POSITIVE);
        pick(d, 0);
        ProfileVariableTypeTest.press(DialogInterface.BUTTON_NEGATIVE);
        // Month 0 and day 9 of 2025 are written back as "2025-01-09"; the cancelled second pick
        // leaves that value.
        assertEquals("2025-01-09", value(d, 0).getText().toString());
        pick(d, 1);
        ProfileVariableTypeTest.choose("Europe/Paris");
        // the app's browser opens where the value is
        pick(d, 2);
        // The browser opens in the directory of b.txt's path, listing the parent entry and both
        // files.
        assertEquals("[.., a.txt, b.txt]", Arrays.toString(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()));
        ProfileVariableTypeTest.choose("a.txt");
        pick(d, 3);
        ProfileVariableTypeTest.choose("Notes");
        // with no app for the system picker its fallback, the app's browser, runs
        shadowOf(app).checkActivities(true);
        pick(d, 4);
        ProfileVariableTypeTest.choose("b.txt");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Pausing Main saves the task; a new ProjectLookup then reads the variables back.
        controller.pause();
        // as a new start of the app reads them
        assertEquals("[%da=2025-01-09 Date, %tz=Europe/Paris TimeZone, %f=" + a + " File, %a=Notes App, %fs=" + b + " FileSystemPicker]",
                vars(new ProjectLookup(app).getTaskById(task.getId()).getTaskVariables()));
    }

    @Test
    public void aWidgetVariableIsEditedInTheWidgetEditor() throws InterruptedException {
        Main main = start(new Intent().putExtra(Main.EXTRA_TASK_ID, stored("Widget", 1).getId())).get();
        AlertDialog d = properties(main, ProfileVariableType.WidgetV2);
        value(d, 0).setText("{\"text\":\"old\"}");
        // The WidgetV2 row's picker starts the widget editor for a result with the row's value.
        pick(d, 0);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(GenericActionActivityEditWidgetV2.REQUEST_CODE, started.requestCode);
        // from Main there is no task, project, profile or scene around the value
        assertNull(started.intent.getStringExtra("task"));
        GenericActionActivityEditWidgetV2 editor = Robolectric.buildActivity(GenericActionActivityEditWidgetV2.class, started.intent).setup().get();
        LinearLayout layout = (LinearLayout) shadowOf(editor).getContentView();
        // Child 1 of the editor's layout holds the JSON value and child 2 confirms it; the result
        // is fed back so the row shows the new JSON.
        assertEquals("{\"text\":\"old\"}", ((EditText) layout.getChildAt(1)).getText().toString());
        ((EditText) layout.getChildAt(1)).setText("{\"text\":\"new\"}");
        layout.getChildAt(2).performClick();
        shadowOf(main).receiveResult(started.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        assertEquals("{\"text\":\"new\"}", value(d, 0).getText().toString());
    }

    @Test
    public void aPickerAsksForItsPermissionsAndRunsEvenWhenRefused() throws InterruptedException {
        // A calendar provider registered under CalendarContract.AUTHORITY supplies the calendar
        // names the picker lists.
        Robolectric.setupContentProvider(ProfileVariableTypeTest.CalendarProvider.class, CalendarContract.AUTHORITY);
        Main main = start(new Intent().putExtra(Main.EXTRA_TASK_ID, stored("Calendar", 1).getId())).get();
        AlertDialog d = properties(main, ProfileVariableType.CalendarName);
        pick(d, 0);
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        // The picker first asks for READ_CALENDAR with request code 111, and the Properties dialog
        // stays the latest dialog until an answer arrives.
        assertEquals(111, request.requestCode);
        assertEquals("[" + Manifest.permission.READ_CALENDAR + "]", Arrays.toString(request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)));
        // the picker waits for the answer
        assertEquals(d, ShadowAlertDialog.getLatestAlertDialog());
        // The answer refuses the permission, yet after idle() the picker still lists "Home" and
        // writes it into the row.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{Manifest.permission.READ_CALENDAR})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_DENIED}));
        idle();
        ProfileVariableTypeTest.choose("Home");
        assertEquals("Home", value(d, 0).getText().toString());
    }

    @Test
    public void runAndStepRunTheOpenTaskWithItsVariables() {
        Task task = stored("Joiner", 0);
        task.addAction(ExecuteServiceTest.join("%a,%b", "%out"));
        // Text arg 5 of the first join is set to ";", which appears between the joined items of
        // %out.
        task.getAction(0).setTextArg(5, ";");
        task.addAction(ExecuteServiceTest.join("%b", "%last"));
        List<ProfileVariable> vars = new ArrayList<>();
        for (String[] v : new String[][]{{"%a1", "x"}, {"%a2", "y"}, {"%b1", "1"}, {"%b2", "2"}})
            vars.add(new ProfileVariable(v[0], v[1], null, ProfileVariableType.Text));
        task.setTaskVariables(new ProfileVariables(vars));
        Main main = start(new Intent().putExtra(Main.EXTRA_TASK_ID, task.getId())).get();
        Task open = editor(main).getTask();

        shadowOf(main).clickMenuItem(1);
        // Menu item 1 runs the whole task: %out becomes "x-1;y-2", each a item joined with its b
        // item, and %last2 becomes "2".
        ExecuteServiceTest.serve(app);
        assertEquals("x-1;y-2", open.getVariable("%out"));
        assertEquals("2", open.getVariable("%last2"));

        // Menu item 2 steps: the first step runs only the first action, so %last1 stays null and
        // the current index moves to 1; the next step runs the second action.
        shadowOf(main).clickMenuItem(2);
        ExecuteServiceTest.serve(app);
        assertEquals("x-1;y-2", open.getVariable("%out"));
        assertNull(open.getVariable("%last1"));
        assertEquals(1, open.getCurrentIndex());
        shadowOf(main).clickMenuItem(2);
        ExecuteServiceTest.serve(app);
        assertEquals("2", open.getVariable("%last2"));
    }

    // the run that the app handed over last, taken in by the service and waited for
    private void runNext() {
        // A service built by hand takes the last started service intent; blockingAwait on runs
        // waits for the run, then idle() lets its posted UI work run.
        ExecuteService service = Robolectric.buildService(ExecuteService.class).create().get();
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        service.runs.blockingAwait();
        idle();
    }

    private static TaskAction sceneAction(int code, String name, int displayAs) {
        TaskAction a = new TaskAction(code);
        a.setTextArg(0, name);
        // The display-as int arg is set only for a value of 0 or more; -1 leaves it unset.
        if (displayAs >= 0)
            a.setIntArg(1, displayAs);
        return a;
    }

    @Test
    public void aSceneMadeFromTheNameRowShowsFromTheTaskRunsItsTapTaskAndGoesAgain() throws Exception {
        // a store kept in this test's files dir, for the restart at the end
        new MacroEditViewTest().freshStore();
        // Overlays are allowed so that showing the scene as an overlay can attach its view.
        ShadowSettings.setCanDrawOverlays(true);
        Task tapTask = stored("Tapped", 0);
        // The tap task sets %tapped to "yes" when the scene's button is tapped.
        tapTask.addAction(ExecuteServiceTest.forEach("%tapped", "yes"));
        tapTask.addAction(new TaskAction(40));
        Task task = stored("Scenes", 0);
        task.addAction(sceneAction(47, "Pop", -1));
        task.addAction(sceneAction(48, "Pop", -1));
        // Overlay, Blocking
        task.addAction(sceneAction(47, "Pop", 3));
        task.addAction(sceneAction(49, "Pop", -1));
        Main main = start(new Intent().putExtra(Main.EXTRA_TASK_ID, task.getId())).get();
        idle();

        // the first Show Scene, as an Activity, for a scene made from its name row
        editor(main).actionList.performItemClick(editor(main).actionList.getChildAt(0), 0, 0);
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        ActionEdit edit = Robolectric.buildActivity(ActionEdit.class, asked.intent).setup().get();
        // ActionEdit's spinner 1 at index 4 and its first param button open SceneEdit for a new
        // scene named by the first text arg.
        edit.spinners[1].setSelection(4);
        edit.paramEditButtons[0].performClick();
        ShadowActivity.IntentForResult askedScene = shadowOf(edit).getNextStartedActivityForResult();
        SceneEdit sceneEdit = Robolectric.buildActivity(SceneEdit.class, askedScene.intent).setup().get();
        // A text element and a button, the button's tap set to the tap task's id, are written as
        // scene XML into SceneEdit's text box and saved with back.
        ActionBundle text = SceneTestUtil.element("TEXT", "t", 0, 0, 100, 40);
        text.putString("text", "Hello");
        ActionBundle button = SceneTestUtil.element("BUTTON", "b", 0, 50, 100, 40);
        button.putInt("tap", tapTask.getId());
        RadioListDialogTest.find(sceneEdit.getWindow().getDecorView(), EditText.class)
                .setText(SceneTestUtil.scene("Pop", 200, 100, text, button).toXml());
        sceneEdit.onBackPressed();
        shadowOf(edit).receiveResult(askedScene.intent, shadowOf(sceneEdit).getResultCode(), shadowOf(sceneEdit).getResultIntent());
        edit.findViewById(R.id.button_ok).performClick();
        // Both results pass back in order: SceneEdit to ActionEdit, then ActionEdit to Main.
        shadowOf(main).receiveResult(asked.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        idle();

        // Each menu item 2 steps one action: the first shows the scene in SceneActivity, and a tap
        // on its button runs the tap task.
        shadowOf(main).clickMenuItem(2);
        runNext();
        Intent launch = shadowOf(app).getNextStartedActivity();
        assertEquals(SceneActivity.class.getName(), launch.getComponent().getClassName());
        SceneActivity shown = Robolectric.buildActivity(SceneActivity.class, launch).setup().get();
        Scene scene = SceneManager.getScene("Pop");
        assertTrue(scene.isVisible());
        scene.getElement("b").getView().performClick();
        runNext();
        assertEquals("yes", tapTask.getVariable("%tapped"));

        shadowOf(main).clickMenuItem(2);
        runNext();
        // The second step, a different code, finishes the activity and hides the scene.
        assertTrue(shown.isFinishing());
        assertFalse(scene.isVisible());

        shadowOf(main).clickMenuItem(2);
        runNext();
        // The third step shows it as an overlay through MonitorService, which attaches the scene's
        // parent view to a window.
        Robolectric.buildService(MonitorService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        idle();
        assertTrue(scene.getParentView().isAttachedToWindow());

        shadowOf(main).clickMenuItem(2);
        runNext();
        // The fourth step detaches the view and removes the scene from SceneManager.
        assertFalse(scene.getParentView().isAttachedToWindow());
        assertFalse(SceneManager.hasScene("Pop"));

        // the app started again reads the scene from its store's file
        assertEquals("[t, b]", new ProjectLookup(app).getScene("Pop").getElementNames().toString());
    }

    @Test
    public void lockedTaskAsksForTheCodeFirst() throws InterruptedException {
        Task plain = stored("Secret", 2);
        ActionBundle packed = plain.toPacked(0);
        // The task is stored again from its packed form with "lck" set, and "lcD" holds the code
        // that the second start enters to unlock it.
        packed.putBoolean("lck", true);
        ProjectLookup.getStore(app).mergeTask(new Task(packed));
        CollectionUtil.getPrefs(app).edit().putString("lcD", "1234").commit();
        UiLockDialogFragment.enableLock("test");

        Main main = start(null).get();
        pick(main, "Secret");
        AlertDialog lock = dialog(main, "uilock");
        // Locked, the task gets no action adapter until the right code is entered; the wrong
        // "0000" closes Main instead.
        assertNull(editor(main).actionAdapter);
        enter(lock, "0000");
        assertNull(editor(main).actionAdapter);
        assertTrue(main.isFinishing());

        // a wrong code holds the next try off for a second (on the wall clock)
        Thread.sleep(1100);
        main = start(null).get();
        pick(main, "Secret");
        enter(dialog(main, "uilock"), "1234");
        assertNotNull(editor(main).actionAdapter);
        assertEquals("Secret", main.getActionBar().getSubtitle());
        UiLockDialogFragment.enableLock("test");
    }

    @Test
    public void mainWaitsForTheLicenceScreen() throws InterruptedException {
        Main main = launch(null).get();
        assertEquals(Licence.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
        idle();
        assertNull(main.getFragmentManager().findFragmentByTag("radio"));

        // the trial over: the screen answers 2 and Main closes
        Util.getPrefs(app).edit().putLong(LicenceSettings.Keys.installTime, System.currentTimeMillis() - 8 * 86400000L).commit();
        main = start(null).get();
        assertTrue(main.isFinishing());

        // with a licence there is no screen
        Util.setLicensedState(app, true);
        main = launch(null).get();
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        picker(main);
    }

    @Test
    public void recreationKeepsOneWorkingPickerOrTheOpenTaskWithoutTheLicenceScreen() throws Exception {
        ActivityController<Main> controller = start(null);
        picker(controller.get());
        controller.recreate();
        Main main = controller.get();
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        ListView list = picker(main);
        // After recreation exactly one fragment exists, the restored picker, and it still works.
        assertEquals(1, main.getFragmentManager().getFragments().size());
        list.performItemClick(null, 0, 0);
        enter(dialog(main, "newtask"), "Turned");

        controller.recreate();
        // A second recreation keeps the open task without asking for the licence again.
        assertEquals("Turned", editor(controller.get()).getTask().getName());
        assertNull(shadowOf(controller.get()).getNextStartedActivityForResult());

        // a new process (its statics fresh) asks again, whatever state it restores
        Field answered = Main.class.getDeclaredField("licenceAnswered");
        answered.setAccessible(true);
        // Resetting the static licenceAnswered field makes the next recreation ask for the Licence
        // screen again.
        answered.set(null, false);
        controller.recreate();
        assertEquals(Licence.class.getName(), shadowOf(controller.get()).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}
