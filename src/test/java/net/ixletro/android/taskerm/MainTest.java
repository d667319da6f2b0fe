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
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Spinner;

import com.fenvolia.taskerm.profile.ProfileVariable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static final List<ActivityController<Main>> started = new ArrayList<>();

    static ActivityController<Main> launch(Intent intent) {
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
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Licence.class.getName(), asked.intent.getComponent().getClassName());
        Licence licence = Robolectric.buildActivity(Licence.class, asked.intent).setup().get();
        licence.findViewById(R.id.button_exit).performClick();
        shadowOf(main).receiveResult(asked.intent, shadowOf(licence).getResultCode(), null);
        return controller;
    }

    static MacroEditView editor(Activity main) {
        return (MacroEditView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
    }

    // idles until the dialog fragment shows: the task list loads in the background
    static AlertDialog dialog(Activity activity, String tag) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            idle();
            DialogFragment f = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
            if (f != null && f.getDialog() != null && f.getDialog().isShowing())
                return (AlertDialog) f.getDialog();
            Thread.sleep(10);
        }
        throw new AssertionError("no dialog " + tag);
    }

    private static <T extends View> List<T> views(View view, Class<T> type, List<T> found) {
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
        return views(dialog(main, "radio"), ListView.class).get(0);
    }

    private static void pick(Activity main, String name) throws InterruptedException {
        ListView list = picker(main);
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i).toString().equals(name))
                list.performItemClick(null, i, i);
        }
        idle();
    }

    private static void enter(AlertDialog d, String text) {
        EditText box = d.findViewById(android.R.id.edit);
        box.setText(text);
        box.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
    }

    private Task stored(String name, int actions) {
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
        assertEquals(app.getString(R.string.dialog_entry_new_task), picker(main).getItemAtPosition(0).toString());
        picker(main).performItemClick(null, 0, 0);

        // a name in use is refused and asked for again
        enter(dialog(main, "newtask"), "Taken");
        assertEquals(app.getString(R.string.macroedit_err_nameexists), ShadowToast.getTextOfLatestToast());
        enter(dialog(main, "newtask"), " Fresh ");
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

        assertTrue(Task.launchTask(app, "test", "Launched", "25", null, false, false).isSuccess());
        Main main = start(shadowOf(app).getNextStartedActivity()).get();
        idle();
        assertEquals(task.getId(), editor(main).getTask().getId());
        assertEquals(24, editor(main).getTopAction());
    }

    @Test
    public void leavingSavesTheTaskForTheNextStart() throws InterruptedException {
        ActivityController<Main> controller = start(null);
        picker(controller.get()).performItemClick(null, 0, 0);
        enter(dialog(controller.get(), "newtask"), "Kept");
        int id = editor(controller.get()).getTask().getId();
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
        Main main = start(new Intent().putExtra(Main.EXTRA_TASK_ID, task.getId())).get();
        MacroEditView editor = editor(main);
        // the priority is offered only to hosts that set flag 32
        editor.setFlag(32, true);
        shadowOf(main).clickMenuItem(68);
        AlertDialog d = dialog(main, "taskoptions");
        List<CheckBox> checks = views(d, CheckBox.class);
        checks.get(0).setChecked(true);
        checks.get(1).setChecked(false);
        views(d, Spinner.class).get(0).setSelection(2);
        views(d, NumberPicker.class).get(0).setValue(9);
        List<EditText> texts = views(d, EditText.class);
        texts.get(texts.size() - 2).setText("%count=3\n%name=");
        texts.get(texts.size() - 1).setText("A note");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        Task edited = editor.getTask();
        assertTrue(edited.isStayAwake());
        assertFalse(edited.isShowInNotification());
        assertEquals(2, edited.getRepeatType());
        assertEquals(9, edited.getPriority());
        assertEquals("A note", edited.getComment());
        List<String> vars = new ArrayList<>();
        for (ProfileVariable pv : edited.getTaskVariables())
            vars.add(pv.getName() + "=" + pv.getValue());
        assertEquals("[%count=3, %name=]", vars.toString());
    }

    @Test
    public void lockedTaskAsksForTheCodeFirst() throws InterruptedException {
        Task plain = stored("Secret", 2);
        ActionBundle packed = plain.toPacked(0);
        packed.putBoolean("lck", true);
        ProjectLookup.getStore(app).mergeTask(new Task(packed));
        CollectionUtil.getPrefs(app).edit().putString("lcD", "1234").commit();
        UiLockDialogFragment.enableLock("test");

        Main main = start(null).get();
        pick(main, "Secret");
        AlertDialog lock = dialog(main, "uilock");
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
        assertEquals(1, main.getFragmentManager().getFragments().size());
        list.performItemClick(null, 0, 0);
        enter(dialog(main, "newtask"), "Turned");

        controller.recreate();
        assertEquals("Turned", editor(controller.get()).getTask().getName());
        assertNull(shadowOf(controller.get()).getNextStartedActivityForResult());

        // a new process (its statics fresh) asks again, whatever state it restores
        Field answered = Main.class.getDeclaredField("licenceAnswered");
        answered.setAccessible(true);
        answered.set(null, false);
        controller.recreate();
        assertEquals(Licence.class.getName(), shadowOf(controller.get()).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}
