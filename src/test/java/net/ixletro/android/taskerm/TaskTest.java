/*
 * Tests Task, an ordered list of TaskActions with an id, a name and settings, together with
 * ProjectLookup, the store that persists tasks. Helpers build a task from action codes and read
 * the codes back, so edits can be checked as plain lists. The tests cover the text description
 * with block indenting, editing and packing, turning a packed handle-mode task into one menu
 * action, persistence and renaming through the store, block balance and repair, search, dependency
 * and permission collection, run state, and launching Main at an action. A restart is simulated by
 * creating a new ProjectLookup over the same application, which reads the tasks merged earlier.
 */
package net.ixletro.android.taskerm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class TaskTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Resources res = app.getResources();

    /**
     * Each code gets a fresh action with default args, appended in order. The name may be null
     * where it is not checked.
     */
    private static Task task(int id, String name, int... codes) {
        Task t = new Task(id);
        t.setName(name);
        for (int code : codes)
            t.addAction(new TaskAction(code));
        return t;
    }

    private static List<Integer> codes(Task t) {
        List<Integer> codes = new ArrayList<>();
        for (TaskAction a : t.getActions())
            codes.add(a.getCode());
        return codes;
    }

    /**
     * Builds a one-condition list under key "c0" with no bool key, which is all these tests need.
     */
    private static ConditionList condition(String lhs, int op, String rhs) {
        ActionBundle c = new ActionBundle("Condition", 1);
        c.putString("lhs", lhs);
        c.putInt("op", op);
        c.putString("rhs", rhs);
        ActionBundle b = new ActionBundle("ConditionList", 1);
        b.putBundle("c0", c);
        return new ConditionList(b);
    }

    @Test
    public void describesIndentedBlocksConditionsAndSettings() {
        // Two 37s in a row put A3 (code 130) inside two open blocks, and the two 38s at A4 and A6
        // close them.
        Task t = task(1, "Desc", 37, 37, 130, 38, 43, 38);
        t.getAction(0).setCondition(condition("%a", 0, "1"));
        t.getAction(2).setCondition(condition("%b", 6, ""));
        // Repeat type 1 and stay awake both show on the Settings line, in that order.
        t.setRepeatType(1);
        t.setStayAwake(true);

        String text = t.describe(app, ProjectLookup.getStore(app), null);

        String[] lines = text.split("\n");
        assertEquals("Desc", lines[0]);
        assertEquals("Settings: Restart On Repeat, Stay Awake", lines[1]);
        // A condition is appended after the action text as " [ condition ]".
        assertTrue(lines[2].startsWith("A1: ") && lines[2].endsWith(" [ %a = 1 ]"));
        assertTrue(text.contains("\nA2: "));
        // the second level is the first to be indented; a conditional non-If gets the If prefix
        assertTrue(text.contains("\n    A3: "));
        // A conditional action gets an extra line below it, indented one level deeper than A3,
        // naming action 37 with the condition.
        assertTrue(text.contains("\n        " + ActionSpecs.getName(37) + "  [ " + t.getAction(2).getCondition().getDescription(res) + " ]"));
        assertTrue(text.contains("\nA5: ") && text.contains("\nA6: "));
    }

    @Test
    public void editsPacksAndCopiesActions() {
        Task t = task(2, "Edit", 37, 39, 40, 43);
        // Trace: 37,39,40,43 becomes 37,38,39,40,43 after the insert. Moving the range 1 to 3 (38
        // and 39) gives 37,40,43,38,39. Then moving index 4 to 0 puts 39 first, ready to be
        // removed.
        t.insertAction(new TaskAction(38), 1);
        t.moveActionRange(1, 3, 4);
        assertEquals(Arrays.asList(37, 40, 43, 38, 39), codes(t));
        t.moveAction(4, 0);
        assertEquals(39, t.removeAction(0).getCode());
        // After the removal four actions remain, and reading index 4 gives null rather than
        // throwing.
        assertNull(t.getAction(4));
        t.getAction(0).setLabel("Start");

        // The packed form must survive a load and repack, and copy packs identically while holding
        // new action objects.
        String packed = t.toPacked(0).toXml();
        assertEquals(packed, new Task(t.toPacked(0)).toPacked(0).toXml());
        Task copy = t.copy();
        assertEquals(packed, copy.toPacked(0).toXml());
        assertNotSame(t.getAction(0), copy.getAction(0));
    }

    @Test
    public void handleModeTaskBecomesOneMenuActionWithItsItems() {
        Task h = task(3, "Hud", 130, 69);
        h.getAction(0).setTextArg(0, "Target");
        h.getAction(1).setLabel("Second");
        // Handle-mode keys are added to a normal packed task by hand: handle 1, timeout 900,
        // default 1 and back "Home".
        ActionBundle b = h.toPacked(0);
        b.putInt("handle", 1);
        b.putInt("timeout", 900);
        b.putInt("default", 1);
        b.putString("back", "Home");

        Task hud = new Task(b);
        // Building the action list against the store replaces both actions with one action of code
        // 551.
        hud.buildActionList(ProjectLookup.getStore(app));

        assertEquals(1, hud.getActionCount());
        TaskAction menu = new Task(hud.toPacked(0)).getAction(0);
        // Menu args: the task name, the back target, the current list style, a timeout that reads
        // 600 although 900 was saved, and a true arg 4.
        assertEquals(551, menu.getCode());
        assertEquals("Hud", menu.getTextArg(0).getValue());
        assertEquals("Home", menu.getTextArg(1).getValue());
        assertEquals(ListStyles.getListStyle(), menu.getTextArg(2).getValue());
        assertEquals(600, menu.getIntArg(3).getValue());
        assertTrue(menu.getBoolArg(4).isTrue());
        MenuEntry first = (MenuEntry) menu.getSubActions().get(0);
        MenuEntry second = (MenuEntry) menu.getSubActions().get(1);
        // The first item, which has no label, is named by its text arg "Target". The second takes
        // its label, and index 1 from "default" marks it as the default.
        assertEquals("Target", first.getName());
        assertEquals("Second", second.getName());
        assertTrue(second.isDefault() && !first.isDefault());
    }

    @Test
    public void storeKeepsTasksAcrossRestartAndRenamesWithValidation() {
        // Both tasks are merged into this store and read back from a fresh one, so they must reach
        // storage.
        ProjectLookup store = new ProjectLookup(app);
        Task caller = task(11, "Caller", 130);
        caller.getAction(0).setTextArg(0, "Target");
        store.mergeTask(task(10, "Target"));
        store.mergeTask(caller);

        ProjectLookup restarted = new ProjectLookup(app);
        assertEquals(11, restarted.getTaskByName("Caller").getId());
        Task t = restarted.getTaskById(10);
        assertEquals("Target", t.getName());

        // Each refused rename (empty name, another task's name, a name containing %) returns false
        // and toasts its own message.
        assertFalse(t.renameTask(app, restarted, 10, ""));
        assertEquals(res.getString(R.string.f_need_name), ShadowToast.getTextOfLatestToast());
        assertFalse(t.renameTask(app, restarted, 10, "Caller"));
        assertEquals(res.getString(R.string.f_name_already_exists, "Caller"), ShadowToast.getTextOfLatestToast());
        assertFalse(t.renameTask(app, restarted, 10, "a%b"));
        assertEquals(res.getString(R.string.dont_use_percentage_task_names, "a%b"), ShadowToast.getTextOfLatestToast());
        // A successful rename updates the one action that refers to the task and says so in a
        // toast. A fresh store shows the new name both on the task and in the Caller's action.
        assertTrue(t.renameTask(app, restarted, 10, "Renamed"));
        assertEquals(res.getString(R.string.f_changed_referring_task_actions, 1), ShadowToast.getTextOfLatestToast());

        ProjectLookup again = new ProjectLookup(app);
        assertEquals("Renamed", again.getTaskById(10).getName());
        assertEquals("Renamed", again.getTaskByName("Caller").getAction(0).getTextArg(0).getValue());
    }

    @Test
    public void checksBlockBalanceAndAddsMissingEnds() {
        // 39,43,40 counts as unbalanced while 37,43,38 is balanced.
        assertFalse(task(20, null, 39, 43, 40).isBlockBalanced());
        assertTrue(task(21, null, 37, 43, 38).isBlockBalanced());

        // 37 then a disabled 39: the repair appends 40 and then 38, innermost first. The added 40
        // is disabled like the 39 it closes, and two actions are counted as added.
        Task open = task(22, null, 37, 39);
        open.getAction(1).setEnabled(false);
        assertTrue(open.addMissingBlockEnds(true));
        assertEquals(Arrays.asList(37, 39, 40, 38), codes(open));
        assertFalse(open.getAction(2).isEnabled());
        assertEquals(2, open.getAddedActionCount());

        // A 40 with no open 39 can't be repaired, so the call returns false and the task keeps its
        // two actions.
        Task crossed = task(23, null, 37, 40);
        assertFalse(crossed.addMissingBlockEnds(true));
        assertEquals(2, crossed.getActionCount());
    }

    @Test
    public void findsActionsByNumberLabelNameAndDescription() {
        Task t = task(30, null, 130, 69, 37);
        t.getAction(0).setLabel("First Step");
        t.getAction(1).setTextArg(0, "Garden");

        // "3" matches action number A3 and returns index 2. Labels, action names and described
        // args are matched regardless of case. No match gives -1, as does any query on a task with
        // no actions.
        assertEquals(2, t.searchActions(res, "3", -1, -1));
        // action 0 is searched too, and the query's case doesn't matter
        assertEquals(0, t.searchActions(res, "FIRST", -1, -1));
        assertEquals(2, t.searchActions(res, ActionSpecs.getName(37).toUpperCase(), -1, -1));
        assertEquals(1, t.searchActions(res, "garden", -1, -1));
        assertEquals(-1, t.searchActions(res, "nowhere", -1, -1));
        assertEquals(-1, new Task(31).searchActions(res, "x", -1, -1));
    }

    @Test
    public void collectsDependenciesVariablesAndPermissionsAndValidatesArgs() {
        ProjectLookup store = ProjectLookup.getStore(app);
        PackageManager pm = app.getPackageManager();
        store.mergeTask(task(40, "Called"));
        // Action 0 calls the stored task "Called", action 1 calls "Gone", which is not stored, and
        // puts %myvar in its arg 2.
        Task t = task(41, "Deps", 130, 130, 69, 69);
        t.getAction(0).setTextArg(0, "Called");
        t.getAction(1).setTextArg(0, "Gone");
        t.getAction(1).setTextArg(2, "%myvar");
        // the same scene twice is one dependency
        t.getAction(2).setTextArg(0, "Menu");
        t.getAction(3).setTextArg(0, "Menu");

        // Three refs result: Called, Gone and the scene Menu. Each is available except Gone.
        Set<ElementRef> refs = t.getRequiredPermissions(pm);
        assertEquals(3, refs.size());
        for (ElementRef r : refs)
            assertEquals(r.toString(), !r.getName().equals("Gone"), r.isAvailable(pm, store, t));
        // App refs are checked against installed packages, so the test's own package is available
        // and an absent one is not.
        assertTrue(new ElementRef(ElementRef.RefType.App, app.getPackageName()).isAvailable(pm, store, t));
        assertFalse(new ElementRef(ElementRef.RefType.App, "com.example.absent").isAvailable(pm, store, t));
        assertFalse(new ElementRef(ElementRef.RefType.SceneElement, "Nowhere:::button").isAvailable(pm, store, t));

        Set<String> vars = new HashSet<>();
        // prepareExport gathers the variable names used in args into the given set.
        t.prepareExport(app, false, vars, true, false, false);
        assertTrue(vars.toString(), vars.contains("%myvar"));

        // The result maps each permission name to a list; an action with code 101 brings in the
        // camera permission.
        HashMap<String, List<String>> perms = task(42, null, 101).collectRequiredPermissions(app, store, null);
        assertTrue(perms.toString(), perms.containsKey("android.permission.CAMERA"));

        // An unknown task name is logged under "Task" rather than thrown.
        t.checkPackages(pm, store);
        assertTrue(ShadowLog.getLogsForTag("Task").toString().contains("unknown tname: Gone"));
    }

    @Test
    public void runStateMarksDoneWithoutExitNextAndSetsStatusRangesFromZero() {
        Task t = task(50, null, 37, 38, 130);
        // A current action of 5 on a three-action task counts as done, and this does not set flag
        // 0x2.
        t.setCurrentAction(5);
        assertTrue(t.isDone());
        assertFalse(t.hasFlag(0x2));

        // The range covers indexes 0 and 1, so the end is exclusive, and unset statuses read as
        // null.
        t.setActionStatusRange(0, 2, TaskAction.ExitStatus.Err);
        assertEquals(Arrays.asList(TaskAction.ExitStatus.Err, TaskAction.ExitStatus.Err, null),
                Arrays.asList(t.getActionStatuses(3)));
    }

    @Test
    public void launchTaskOpensMainAtTheActionOrRefuses() {
        ProjectLookup store = ProjectLookup.getStore(app);
        store.mergeTask(task(60, "Launch", 130, 69));
        // The action is given counting from 1: "2" opens Main with action index "1", and with the
        // tasker UI extra set.
        assertTrue(Task.launchTask(app, "test", "Launch", "2", null, false, true).isSuccess());
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals("1", i.getStringExtra(Main.EXTRA_ACTION_INDEX));
        assertTrue(i.getBooleanExtra(Main.EXTRA_TASKER_UI, false));

        // A non-numeric action, an unknown task, and a task saved with "lck" true while the prefs
        // hold "lcD" are all refused, and no activity is started.
        assertFalse(Task.launchTask(app, "test", "Launch", "no such action", null, false, true).isSuccess());
        assertFalse(Task.launchTask(app, "test", "Unknown", null, null, false, false).isSuccess());
        ActionBundle locked = task(61, "Locked", 130).toPacked(0);
        locked.putBoolean("lck", true);
        store.mergeTask(new Task(locked));
        CollectionUtil.getPrefs(app).edit().putString("lcD", "1234").commit();
        assertFalse(Task.launchTask(app, "test", "Locked", "1", null, false, true).isSuccess());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
