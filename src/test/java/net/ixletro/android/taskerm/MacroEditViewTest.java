/*
 * Robolectric tests of the task editor inside Main: each test stores a task, opens it through
 * MainTest.start with its id, then drives the editor's list, action mode menu, ActionEdit round
 * trips, drags, search and validation, checking the resulting action order and texts. The fields
 * controller, main and editor are set only by open(), so every helper that uses them needs open()
 * first. Each test starts with the store field cleared and ends with MainTest.leaveAll, which
 * pauses every Main still resumed. Work the editor posts to the main looper runs only when idle()
 * or waitFor() drains it.
 */
package net.ixletro.android.taskerm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ActionMode;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MacroEditViewTest {
    /**
     * Each test's controller, Main and editor; they stay null until open() runs.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<Main> controller;
    private Main main;
    private MacroEditView editor;

    @Before
    public void freshStore() throws Exception {
        // Sets the static field store of ProjectLookup to null through reflection, so no test
        // starts with the store object an earlier test left there.
        Field store = ProjectLookup.class.getDeclaredField("store");
        store.setAccessible(true);
        store.set(null, null);
        // Granted up front so starting Main does not stop at a permission request for it.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    @After
    public void leave() {
        // Pauses every Main that MainTest.launch recorded and is still resumed, including the one
        // open() started here.
        new MainTest().leaveAll();
    }

    private static void idle() {
        // Runs every task queued on the paused main looper, which is how posted UI work and
        // callbacks from background work reach the test.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // the main thread runs until the background work is done
    static void waitFor(BooleanSupplier done) {
        // Loops until the condition holds, failing with "timed out" once 5000 ms of uptime have
        // passed; each pass drains the main looper and yields so background threads can post their
        // results.
        for (long end = SystemClock.uptimeMillis() + 5000; !done.getAsBoolean(); ) {
            assertTrue("timed out", SystemClock.uptimeMillis() < end);
            idle();
            Thread.yield();
        }
    }

    private static TaskAction action(int code, String text) {
        // A bare action of the code; when text is given it becomes the first text arg, which
        // texts() later reads back, e.g. action(547, "%a") lists as "%a".
        TaskAction a = new TaskAction(code);
        if (text != null)
            a.setTextArg(0, text);
        return a;
    }

    // a stored task of the actions, open in Main's editor
    private Task open(String name, TaskAction... actions) {
        // A new task is merged into the store before Main starts, so the id passed in the intent
        // extra resolves to it.
        Task task = ProjectLookup.createTask(-1);
        task.setName(name);
        for (TaskAction a : actions)
            task.addAction(a);
        ProjectLookup.getStore(app).mergeTask(task);
        controller = MainTest.start(new Intent(app, Main.class).putExtra(Main.EXTRA_TASK_ID, task.getId()));
        main = controller.get();
        // The editor is the first child of Main's content view; idle() then lets its list build
        // the rows.
        editor = MainTest.editor(main);
        idle();
        // Returns the editor's task, not the local one, since later assertions read what the
        // editor holds.
        return editor.getTask();
    }

    private List<String> texts() {
        List<String> texts = new ArrayList<>();
        // Each action lists as its first text arg when it has args and the first one has type 1,
        // and as its code otherwise; e.g. a TaskAction(37) with no args lists as "37".
        for (TaskAction a : editor.getTask().getActions())
            texts.add(a.getArgCount() > 0 && a.getArgType(0) == 1 ? a.getTextArg(0).getValue() : String.valueOf(a.getCode()));
        return texts;
    }

    private View row(int position) {
        idle();
        // ListView children exist only for visible rows, so the child index is the position minus
        // the first visible one, e.g. position 22 with row 20 at the top is child 2.
        return editor.actionList.getChildAt(position - editor.actionList.getFirstVisiblePosition());
    }

    private String rowText(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    private void longPress(int position) {
        // Checking a row is how the tests enter action mode, as a long press would; menu() needs
        // that mode to have started.
        editor.actionList.setItemChecked(position, true);
        idle();
    }

    private void tap(int position) {
        // Clicks the row's view; in action mode this toggles its selection, outside it opens the
        // action in ActionEdit.
        editor.actionList.performItemClick(row(position), position, position);
        idle();
    }

    private void menu(int id) throws Exception {
        // Reads the private actionMode field so its menu items can be run by id; it throws a
        // NullPointerException when no action mode is active.
        Field field = MacroEditView.class.getDeclaredField("actionMode");
        field.setAccessible(true);
        ((ActionMode) field.get(editor)).getMenu().performIdentifierAction(id, 0);
        idle();
    }

    // ActionEdit as the editor opened it: the action picked there for a new one without a code,
    // its first text args set, then OK
    private void throughActionEdit(String pickHere, String... texts) {
        // Each call consumes the next activity started for a result, so calls must follow the
        // order in which the editor started ActionEdit.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // Every ActionEdit round trip in these tests is started with request code 65031.
        assertEquals(65031, started.requestCode);
        ActionEdit edit = Robolectric.buildActivity(ActionEdit.class, started.intent).setup().get();
        idle();
        // A null pickHere skips the picker dialog, for actions that already have a code.
        if (pickHere != null)
            pick(pickHere);
        for (int i = 0; i < texts.length; i++)
            edit.editTexts[i].setText(texts[i]);
        // OK makes ActionEdit set its result, which is then handed to Main as if ActionEdit had
        // finished.
        edit.findViewById(R.id.button_ok).performClick();
        shadowOf(main).receiveResult(started.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        idle();
    }

    private int startedPosition() {
        // 12345 as the default makes a missing actionindex extra fail the position assertion
        // rather than pass as 0.
        return shadowOf(main).getNextStartedActivityForResult().intent.getIntExtra("actionindex", 12345);
    }

    // an item of the list dialog shown last
    private static void pick(String text) {
        idle();
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Only the last shown dialog is searched, and only its first AbsListView.
        AbsListView list = RadioListDialogTest.find(shown.get(shown.size() - 1).getWindow().getDecorView(), AbsListView.class);
        for (int i = 0; i < list.getCount(); i++) {
            // Items are matched by their String.valueOf text; the first match is clicked and the
            // search stops there.
            if (text.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                idle();
                return;
            }
        }
        // Reached only when no item's text equals the given text.
        throw new AssertionError(text + " not listed");
    }

    @Test
    public void actionsAreAddedEditedAndInsertedThroughThePickerAndActionEdit() throws Exception {
        open("Adder");
        // The add button with no selection opens the action picker, a dialog titled "Action".
        editor.findViewById(R.id.button_add_action).performClick();
        idle();
        assertEquals("Action", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
        pick("For");
        throughActionEdit(null, "%count", "5");
        assertEquals("For", rowText(0, R.id.action_name));
        // The args text is checked only by prefix, since the row adds more after the two entered
        // values.
        assertTrue(rowText(0, R.id.action_args), rowText(0, R.id.action_args).startsWith("Variable %count Items 5"));

        tap(0);
        // Tapping the row re-edits that action in place: the list keeps one row and its Items
        // value becomes 7.
        throughActionEdit(null, "%count", "7");
        assertTrue(rowText(0, R.id.action_args).startsWith("Variable %count Items 7"));

        longPress(0);
        // Insert from action mode adds the new action before the selected row, which is why
        // %before ends up first.
        menu(65);
        throughActionEdit("Camera", "%before");
        assertEquals("[%before, %count]", texts().toString());
    }

    @Test
    public void theAddButtonInActionModeWithNothingSelectedInsertsFirst() {
        open("Insert", action(547, "%a"));
        longPress(0);
        // With the checks cleared but action mode still active, addNewAction puts the new action
        // at index 0, as the expected "[%new, %a]" shows.
        editor.actionAdapter.clearChecked();
        editor.addNewAction();
        throughActionEdit("For", "%new");
        assertEquals("[%new, %a]", texts().toString());
    }

    @Test
    public void selectedActionsAreCopiedPastedDeletedAndSwitched() throws Exception {
        open("Multi", action(547, "%a"), action(547, "%b"), action(547, "%c"));
        longPress(0);
        // After this first item the editor has left action mode, so the next selection starts a
        // new one.
        menu(59);
        assertFalse(editor.isInActionMode());
        longPress(2);
        menu(61);
        // The copied %a lands before row 2, the selected %c.
        assertEquals("[%a, %b, %a, %c]", texts().toString());
        longPress(1);
        menu(66);
        // With row 1 selected, this item adds the copied %a again, giving five actions.
        assertEquals("[%a, %b, %a, %a, %c]", texts().toString());

        longPress(0);
        // Rows 0 and 4 are selected together; tapping in action mode adds to the selection.
        tap(4);
        menu(63);
        // Item 63 turns off both selected actions while row 1, not selected, stays on; item 62
        // then turns row 0 back on.
        assertFalse(editor.getTask().getAction(0).isEnabled());
        assertFalse(editor.getTask().getAction(4).isEnabled());
        assertTrue(editor.getTask().getAction(1).isEnabled());
        longPress(0);
        menu(62);
        assertTrue(editor.getTask().getAction(0).isEnabled());

        longPress(1);
        menu(64);
        // Item 64 checks every row; tapping rows 0 and 2 then unchecks them, so item 60 removes
        // the three others, leaving the two %a at 0 and 2.
        assertTrue(editor.actionAdapter.areAllChecked());
        tap(0);
        tap(2);
        menu(60);
        assertEquals("[%a, %a]", texts().toString());
    }

    @Test
    public void aCloneGoesBeforeItsOriginalAndOpensInActionEdit() throws Exception {
        open("Clone", action(547, "%a"), action(547, "%b"));
        longPress(1);
        menu(73);
        // The clone is inserted at the original's index, pushing the original down, so the toast
        // and the ActionEdit opened by the dialog's positive button both refer to position 1.
        assertEquals("[%a, %b, %b]", texts().toString());
        assertEquals("Variable Set cloned", ShadowToast.getTextOfLatestToast());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, startedPosition());
    }

    @Test
    public void selectedActionsMoveAndBecomeATaskOfTheirOwn() throws Exception {
        // the Move item is offered in action edit mode 5
        CollectionUtil.getPrefs(app).edit().putInt("actionEditMode", 5).commit();
        open("Mover", action(547, "%a"), action(547, "%b"), action(547, "%c"), action(547, "%d"));
        longPress(0);
        // Rows 0 and 1 are selected; after item 72, tapping row 3 puts them after %d, giving [%c,
        // %d, %a, %b].
        tap(1);
        menu(72);
        tap(3);
        assertEquals("[%c, %d, %a, %b]", texts().toString());

        longPress(2);
        tap(3);
        // Rows 2 and 3 (%a, %b) become the task Part, and a single action whose first text arg is
        // "Part" takes their place.
        intoTask("Part", 3);
        assertEquals("[%c, %d, Part]", texts().toString());
        Task part = ProjectLookup.getStore(app).getTaskByName("Part");
        // The new stored task keeps the moved actions in their order.
        assertEquals("[%a, %b]", "[" + part.getAction(0).getTextArg(0).getValue() + ", " + part.getAction(1).getTextArg(0).getValue() + "]");
    }

    // the selected actions made into a task of the name, which leaves count actions
    private void intoTask(String name, int count) throws Exception {
        menu(74);
        // The name dialog appears only after background work, so the test waits for a showing
        // AlertDialog instead of idling once.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog ask = ShadowDialog.getLatestDialog();
        // The dialog's first EditText takes the task name before the positive button confirms it.
        RadioListDialogTest.find(ask.getWindow().getDecorView(), EditText.class).setText(name);
        ((AlertDialog) ask).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Done once the editor's task holds count actions, e.g. 3 after two of four rows moved
        // out.
        waitFor(() -> editor.getTask().getActionCount() == count);
    }

    @Test
    public void actionsMadeIntoATaskStillRunThroughPerformTaskWithItsParameters() throws Exception {
        // Two join actions both read %par1, each writing its own output variable.
        open("Caller", ExecuteServiceTest.join("%par1", "%First"), ExecuteServiceTest.join("%par1", "%Second"));
        longPress(0);
        tap(1);
        intoTask("Part", 1);
        // Text arg 2 of the action that replaced both joins is set to "p"; the assertions below
        // show it reaching the moved actions as %par1.
        editor.getTask().getAction(0).setTextArg(2, "p");

        shadowOf(main).clickMenuItem(1);
        // Serves the run handed to ExecuteService and waits for it before the variables are read.
        ExecuteServiceTest.serve(app);

        assertEquals("p", new VariableStore(app).get("First1"));
        assertEquals("p", new VariableStore(app).get("Second1"));
    }

    private void drag(int from, View onto) {
        // The drag starts on the row's type icon, as the test name says.
        View icon = row(from).findViewById(R.id.action_type_icon);
        int[] start = new int[2];
        int[] end = new int[2];
        icon.getLocationOnScreen(start);
        onto.getLocationOnScreen(end);
        View window = main.getWindow().getDecorView();
        long now = SystemClock.uptimeMillis();
        // Points are 5 px inside each view's top-left corner so they land on the view, not its
        // edge; the three events share one timestamp.
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, start[0] + 5, start[1] + 5, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, end[0] + 5, end[1] + 5, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, end[0] + 5, end[1] + 5, 0));
        idle();
    }

    @Test
    public void aRowDraggedByItsIconMovesOrIsBinned() {
        open("Drag", action(547, "%a"), action(547, "%b"), action(547, "%c"));
        // Dropping row 0 onto row 2 puts %a last.
        drag(0, row(2));
        assertEquals("[%b, %c, %a]", texts().toString());
        // Dropping onto the add button removes the action rather than moving it.
        drag(1, editor.addActionButton);
        assertEquals("[%b, %a]", texts().toString());
    }

    @Test
    public void validationRefusesEmptyTasksAndUnbalancedOrOverlappingBlocks() {
        open("Valid", new TaskAction(37), new TaskAction(43), new TaskAction(38));
        // The false argument is passed to every validateForEdit call here; the three codes 37, 43,
        // 38 in that order pass.
        assertTrue(editor.validateForEdit(false));
        editor.setTask(new Task(900), -1);
        // A task without actions fails with the flash_no_actions toast.
        assertFalse(editor.validateForEdit(false));
        assertEquals(app.getString(R.string.flash_no_actions), ShadowToast.getTextOfLatestToast());
        Task task = new Task(901);
        task.addAction(new TaskAction(43));
        editor.setTask(task, -1);
        // Code 43 alone fails with the f_headless_else toast.
        assertFalse(editor.validateForEdit(false));
        assertEquals(app.getString(R.string.f_headless_else), ShadowToast.getTextOfLatestToast());
        Task overlap = new Task(902);
        // The order 37, 39, 38, 40 fails with the f_block_overlap toast.
        for (int code : new int[] {37, 39, 38, 40})
            overlap.addAction(new TaskAction(code));
        editor.setTask(overlap, -1);
        assertFalse(editor.validateForEdit(false));
        assertEquals(app.getString(R.string.f_block_overlap), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backWithAnElseOutsideAnyIfShowsTheMessageAndStays() throws Exception {
        open("Broken", new TaskAction(37), new TaskAction(38), new TaskAction(43));
        // Back with code 43 after 37 and 38 shows f_headless_else and leaves Main running; once
        // row 2 is deleted, back finishes it.
        main.onBackPressed();
        assertEquals(app.getString(R.string.f_headless_else), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        longPress(2);
        menu(60);
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void anOldTaskWithUpgradedActionsShowsItsRows() {
        // a Send Intent saved before version 3: its upgrade leaves the action text unset
        ActionBundle old = new ActionBundle(TaskAction.getCategoryName(), 2);
        old.putInt("code", 15);
        open("Old", new TaskAction(old));
        // The row shows the spec's name for code 15 even though the upgraded action's text is
        // unset.
        assertEquals(ActionSpecs.getName(15), rowText(0, R.id.action_name));
    }

    private void search(String text) {
        // Menu item 67 opens a popup whose content view is the search box; the search runs on the
        // IME search action.
        shadowOf(main).clickMenuItem(67);
        idle();
        EditText box = (EditText) shadowOf(app).getLatestPopupWindow().getContentView();
        box.setText(text);
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();
    }

    @Test
    public void searchScrollsToTheActionOrSaysNothingWasFound() {
        TaskAction[] actions = new TaskAction[30];
        for (int i = 0; i < actions.length; i++)
            actions[i] = i == 20 ? action(812, "%old") : action(547, "%v" + i);
        open("Long", actions);
        search("Variable Clear");
        // A match scrolls the list so the found action is the first visible row.
        assertEquals(20, editor.actionList.getFirstVisiblePosition());
        search("no such words");
        // No match leaves a f_nothing_found toast.
        assertEquals(app.getString(R.string.f_nothing_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void displayTogglesChangeTheRowsAndHelpOpensTheGuide() throws Exception {
        open("Show", action(547, "%a"));
        assertTrue(rowText(0, R.id.action_args).startsWith("Name %a"));
        shadowOf(main).clickMenuItem(55);
        // Item 55 switches the args text from labelled ("Name %a") to the bare values ("%a, ").
        assertTrue(rowText(0, R.id.action_args).startsWith("%a, "));
        shadowOf(main).clickMenuItem(69);
        // Item 69 hides the action number on the rows.
        assertEquals(View.GONE, row(0).findViewById(R.id.action_number).getVisibility());
        shadowOf(main).clickMenuItem(53);
        // Item 53 starts HTMLView on page index.html.
        Intent help = shadowOf(main).getNextStartedActivity();
        assertEquals(HTMLView.class.getName(), help.getComponent().getClassName());
        assertEquals("index.html", help.getStringExtra("page"));
        // the guide links the help pages, each saying what its screen does
        String index = asset("index.html");
        for (String page : new String[] {"help/task_edit.html", "help/action_edit.html", "help/list_item_edit.html"})
            assertTrue(page, index.contains("href=\"" + page + "\"") && !asset(page).contains("not part of this build"));
    }

    private String asset(String page) throws Exception {
        // Reads the whole asset as UTF-8; try-with-resources closes the stream even when reading
        // throws.
        try (InputStream in = app.getAssets().open(page)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void aPersistedTaskLeftEmptyIsDeletedOnLeaving() throws Exception {
        open("Gone", action(547, "%a"));
        longPress(0);
        // Deleting the only action leaves the task empty; pausing Main then removes it from the
        // store by name.
        menu(60);
        controller.pause();
        assertNull(ProjectLookup.getStore(app).getTaskByName("Gone"));
    }

    @Test
    public void aFailedTaskListLoadClosesItsProgressAndCancelsOnTheMainThread() throws Exception {
        open("Fails");
        List<Boolean> cancelledOnMain = new ArrayList<>();
        // New callbacks replace the editor's: onCancel records whether it ran on the main looper,
        // and onReset and onAccept do nothing.
        editor.setup(main, new MacroEditView.ActionCallbacks() {
            public void onReset() { }
            public void onAccept() { }
            public void onCancel() { cancelledOnMain.add(Looper.myLooper() == Looper.getMainLooper()); }
        }, -1, 4, false);
        Field prefs = MacroEditView.class.getDeclaredField("prefs");
        prefs.setAccessible(true);
        // The private prefs field is set to null before clearTask starts the task list load this
        // test expects to fail.
        prefs.set(editor, null);
        editor.clearTask();
        // Waits for onCancel, then checks it ran exactly once, on the main looper, and that the
        // last dialog, the load's progress dialog, is no longer showing.
        waitFor(() -> !cancelledOnMain.isEmpty());
        assertEquals("[true]", cancelledOnMain.toString());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
