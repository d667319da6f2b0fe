/*
 * Tests the action editor activity. Most tests open it through ActionEdit.launch, the way the task
 * editor does, for the second action of a two-action task. They then fill its argument rows, label
 * and condition rows, and read the saved action back from the result bundle. Others cover opening
 * without an action, where one is picked first, and the pickers behind the row buttons, which fill
 * a row from list dialogs, a scene editor, a file chooser, the variable store, installed apps or
 * Bluetooth devices.
 */
package net.ixletro.android.taskerm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ActionEditTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // a Main left in front would hold off later launches
    @After
    public void leave() {
        new MainTest().leaveAll();
    }

    private ActionEdit open(Intent intent) {
        // setup takes the activity to resumed, and idle then runs the work the editor posted to
        // the main looper.
        ActionEdit edit = Robolectric.buildActivity(ActionEdit.class, intent).setup().get();
        idle();
        return edit;
    }

    // the editor as the task editor opens it, for the second action of its task
    private ActionEdit open(TaskAction action) {
        Task task = new Task(1);
        // A first action fills index 0, so the edited action sits at index 1, which the result
        // later reports.
        task.addAction(new TaskAction(30));
        task.addAction(action);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ActionEdit.launch(host, host, task, 1, null, null, null, null, null, -1);
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        // The launch is expected to use request code 65031; the host only records the intent,
        // which is then opened as a real editor.
        assertEquals(65031, started.requestCode);
        return open(started.intent);
    }

    private static void click(View view) {
        view.performClick();
        idle();
    }

    // the list of the latest list dialog, waiting for one built in the background
    private static AbsListView shownList() throws InterruptedException {
        // Polls up to 100 times, sleeping 20 ms and idling the looper each time, so it waits about
        // two seconds at most. Shown dialogs are searched newest first, and null is returned when
        // none of them has a list.
        for (int i = 0; i < 100; i++) {
            List<Dialog> shown = ShadowDialog.getShownDialogs();
            for (int d = shown.size() - 1; d >= 0; d--) {
                AbsListView list = RadioListDialogTest.find(shown.get(d).getWindow().getDecorView(), AbsListView.class);
                if (list != null)
                    return list;
            }
            Thread.sleep(20);
            idle();
        }
        return null;
    }

    private static void pick(String text) throws InterruptedException {
        AbsListView list = shownList();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Items are compared by their string form and clicked through performItemClick with
            // the adapter's own view; if no item matches, the test fails.
            if (text.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                idle();
                return;
            }
        }
        fail("no item " + text);
    }

    private static TaskAction result(ActionEdit edit) {
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        // The edited action comes back as a Bundle under the actisss extra and is rebuilt as an
        // ActionBundle and then a TaskAction.
        return new TaskAction(new ActionBundle(shadowOf(edit).getResultIntent().getBundleExtra("actisss")));
    }

    private static ViewGroup conditionRow(ActionEdit edit, int child) {
        // The children of condition_anchor alternate between condition rows and the and/or rows
        // between them, so with three conditions the condition rows sit at 0, 2 and 4.
        return (ViewGroup) ((ViewGroup) edit.findViewById(R.id.condition_anchor)).getChildAt(child);
    }

    private static void setCondition(ViewGroup row, String lhs, String rhs) {
        ((EditText) row.findViewById(R.id.lhs)).setText(lhs);
        ((EditText) row.findViewById(R.id.rhs)).setText(rhs);
    }

    // Show Scene: a scene name, a choice, numbers and check boxes
    private static TaskAction showScene(String name) {
        TaskAction action = new TaskAction(47);
        action.setTextArg(0, name);
        return action;
    }

    @Test
    public void editsTheRowsLabelAndConditionAndOkReturnsTheAction() {
        ActionEdit edit = open(showScene("Menu1"));
        // Show Scene has eight argument rows. Row 1 is a choice, so its spinner is shown and its
        // text field is hidden.
        assertEquals(8, ((ViewGroup) edit.findViewById(R.id.arg_container)).getChildCount());
        assertEquals("Name", edit.labels[0].getText().toString());
        assertEquals("Menu1", edit.editTexts[0].getText().toString());
        assertEquals(View.VISIBLE, edit.spinners[1].getVisibility());
        assertEquals(View.GONE, edit.editTexts[1].getVisibility());

        edit.editTexts[0].setText("Popup2");
        // Row 1 saves the spinner position, so selecting position 2 saves the int 2.
        edit.spinners[1].setSelection(2);
        edit.editTexts[2].setText("75");
        // Row 5 is unchecked here, while row 6 is left untouched and is expected to save as true.
        edit.checkBoxes[5].setChecked(false);
        ((EditText) edit.findViewById(R.id.label_edit)).setText("show it");
        click(edit.findViewById(R.id.condition_add));
        setCondition(conditionRow(edit, 0), "%mode", "on");
        click(edit.findViewById(R.id.button_ok));

        assertTrue(edit.isFinishing());
        // actionindex tells which action of the task was edited: 1 for the second one.
        assertEquals(1, shadowOf(edit).getResultIntent().getIntExtra("actionindex", -1));
        TaskAction saved = result(edit);
        assertEquals("Popup2", saved.getTextArg(0).getValue());
        assertEquals(2, saved.getIntArg(1).getValue());
        assertEquals(75, saved.getIntArg(2).getValue());
        assertFalse(saved.getBoolArg(5).isTrue());
        assertTrue(saved.getBoolArg(6).isTrue());
        assertEquals("show it", saved.getLabel());
        assertEquals("%mode = on", saved.getCondition().getDescription(edit.getResources()));
    }

    @Test
    public void cancelReturnsNothing() {
        ActionEdit edit = open(showScene("Menu1"));
        edit.editTexts[0].setText("Other");
        click(edit.findViewById(R.id.button_cancel));
        assertTrue(edit.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(edit).getResultCode());
        // Cancel sets no result intent at all, so the renamed scene is dropped.
        assertNull(shadowOf(edit).getResultIntent());
    }

    @Test
    public void refusesAnEmptyMandatoryFieldAndANumberOutOfRangeButTakesAVariable() {
        // A failed check keeps the editor open and shows a toast: first for the empty name, then
        // for 250, which is above the 0 to 200 range of Horizontal Position.
        ActionEdit edit = open(showScene(""));
        click(edit.findViewById(R.id.button_ok));
        assertFalse(edit.isFinishing());
        assertEquals("Name: a value is needed", ShadowToast.getTextOfLatestToast());

        edit.editTexts[0].setText("Menu1");
        edit.editTexts[2].setText("250");
        click(edit.findViewById(R.id.button_ok));
        assertFalse(edit.isFinishing());
        assertEquals("Horizontal Position must be a number from 0 to 200, or a variable", ShadowToast.getTextOfLatestToast());

        // A variable in a numeric row is accepted despite the range and is saved as the argument's
        // variable, not as a number.
        edit.editTexts[2].setText("%x");
        click(edit.findViewById(R.id.button_ok));
        assertEquals("%x", result(edit).getIntArg(2).getVariable());
    }

    @Test
    public void refusesBadConditionsAndAUnaryOperatorNeedsNoValue() throws InterruptedException {
        ActionEdit edit = open(showScene("Menu1"));
        click(edit.findViewById(R.id.condition_add));
        ViewGroup row = conditionRow(edit, 0);
        // Each case gives a left side, a right side and the toast expected: an empty left side, a
        // name with a digit right after %, and an empty right side.
        String[][] refused = {
                {"", "1", "The condition needs a variable name on the left"},
                {"%1x", "1", "Bad variable name: %1x"},
                {"%x", "", "The condition needs a value on the right"}};
        for (String[] c : refused) {
            setCondition(row, c[0], c[1]);
            click(edit.findViewById(R.id.button_ok));
            assertFalse(edit.isFinishing());
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
        }

        // The row still holds %x with the empty right side refused above. Choosing Isn't Set hides
        // the right field, and the same row is then accepted.
        click(row.findViewById(R.id.op));
        pick("Isn't Set");
        assertEquals(View.INVISIBLE, row.findViewById(R.id.rhs).getVisibility());
        click(edit.findViewById(R.id.button_ok));
        assertEquals("%x Not Set", result(edit).getCondition().getDescription(edit.getResources()));
    }

    @Test
    public void removingAConditionTakesTheAndOrBesideItAlong() throws InterruptedException {
        ActionEdit edit = open(showScene("Menu1"));
        for (int i = 0; i < 3; i++) {
            click(edit.findViewById(R.id.condition_add));
            // The looper is advanced by a second after each add, so delayed work from it finishes
            // before the next add.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        }
        ViewGroup anchor = edit.findViewById(R.id.condition_anchor);
        // Three conditions give five children: three condition rows and two and/or rows.
        assertEquals(5, anchor.getChildCount());
        setCondition(conditionRow(edit, 0), "%a", "1");
        setCondition(conditionRow(edit, 2), "%b", "2");
        setCondition(conditionRow(edit, 4), "%c", "3");
        // Row 3 is the and/or between the second and third conditions, and it is switched to Or.
        click(conditionRow(edit, 3).findViewById(R.id.bool));
        pick("Or: either may match");

        // Removing the first condition also removes the and/or row after it, which leaves %b OR %c
        // with the chosen Or kept.
        click(conditionRow(edit, 0).findViewById(R.id.remove));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(3, anchor.getChildCount());
        assertEquals("%b = 2 OR %c = 3", edit.getConditions().getDescription(edit.getResources()));
    }

    @Test
    public void withoutAnActionTheUserPicksOneFirst() throws InterruptedException {
        // With action code -1 the editor opens on the action list. Picking For gives two argument
        // rows, and the saved code is 39.
        ActionEdit edit = open(new Intent(app, ActionEdit.class).putExtra("actioncode", -1));
        pick("For");
        assertEquals(2, ((ViewGroup) edit.findViewById(R.id.arg_container)).getChildCount());
        edit.editTexts[0].setText("%i");
        click(edit.findViewById(R.id.button_ok));
        assertEquals(39, result(edit).getCode());
    }

    // Pickers of HasArgsEdit: each writes into its row

    @Test
    public void taskPickerWritesTheTaskName() throws InterruptedException {
        Task task = new Task(7);
        task.setName("Morning");
        // A task named Morning is stored so that the task picker of action 130 lists it.
        ProjectLookup.getStore(app).mergeTask(task);
        ActionEdit edit = open(new TaskAction(130));
        click(edit.chooseButtons[0]);
        pick("Morning");
        assertEquals("Morning", edit.editTexts[0].getText().toString());
    }

    @Test
    public void sceneRowChoosesAStoredSceneAndRefusesEditedTextThatIsNoScene() throws InterruptedException {
        ProjectLookup store = ProjectLookup.getStore(app);
        store.mergeScene(new Scene(SceneTestUtil.scene("Card", 100, 50)));
        ActionEdit edit = open(new TaskAction(48));
        click(edit.chooseButtons[0]);
        pick("Card");
        assertEquals("Card", edit.editTexts[0].getText().toString());

        // The scene row's edit button starts the scene editor for a result, and its text box holds
        // the stored scene in XML text form.
        click(edit.paramEditButtons[0]);
        ShadowActivity.IntentForResult asked = shadowOf(edit).getNextStartedActivityForResult();
        SceneEdit sceneEdit = Robolectric.buildActivity(SceneEdit.class, asked.intent).setup().get();
        EditText text = RadioListDialogTest.find(sceneEdit.getWindow().getDecorView(), EditText.class);
        assertEquals(store.getScene("Card").pack(0).toXml(), text.getText().toString());
        List<String> names = store.getSceneNames();
        // not the text form, another type, a scene without a name
        for (String bad : new String[]{"Card", "<bundle t=\"Task\" v=\"1\"></bundle>", "<bundle t=\"Scene\" v=\"1\"></bundle>"}) {
            text.setText(bad);
            // Back is expected to set the edited text as the result, which is then handed to the
            // action editor as though the scene editor had finished.
            sceneEdit.onBackPressed();
            shadowOf(edit).receiveResult(asked.intent, Activity.RESULT_OK, shadowOf(sceneEdit).getResultIntent());
            assertEquals("That text isn't a scene", ShadowToast.getTextOfLatestToast());
        }
        // None of the refused texts may add or rename stored scenes.
        assertEquals(names, store.getSceneNames());
    }

    @Test
    public void variablePickerInsertsAtTheCursorOfTheFocusedRow() throws InterruptedException {
        new VariableStore(app).set("Count", "3");
        ActionEdit edit = open(new TaskAction(547));
        edit.editTexts[1].setText("Total: items");
        // The cursor is at 7, just after "Total: ", so the variable name goes between the space
        // and items.
        edit.editTexts[1].setSelection(7);
        click(edit.varButtons[1]);
        pick("%Count");
        assertEquals("Total: %Countitems", edit.editTexts[1].getText().toString());
    }

    @Test
    public void aLongClickInsertsTheVariablesValue() throws InterruptedException {
        new VariableStore(app).set("Colour", "red");
        ActionEdit edit = open(new TaskAction(547));
        click(edit.varButtons[1]);
        AbsListView list = shownList();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A long click on %Colour asks for the variable's value instead of its name.
            if ("%Colour".equals(String.valueOf(list.getAdapter().getItem(i))))
                list.getOnItemLongClickListener().onItemLongClick(list, null, i, list.getAdapter().getItemId(i));
        }
        // the value is read in the background
        MacroEditViewTest.waitFor(() -> edit.editTexts[1].length() > 0);
        assertEquals("red", edit.editTexts[1].getText().toString());
    }

    @Test
    public void aFileArgsChooseButtonPicksTheFileForMainsTask() throws Exception {
        File shot = new File(Environment.getExternalStorageDirectory(), "shot.jpg");
        assertTrue(shot.createNewFile());
        // A new task with one action of code 367 is stored so that Main can open it by id.
        Task task = ProjectLookup.createTask(-1);
        task.addAction(new TaskAction(367));
        ProjectLookup.getStore(app).mergeTask(task);
        Main main = MainTest.start(new Intent(app, Main.class).putExtra(Main.EXTRA_TASK_ID, task.getId())).get();
        idle();
        MacroEditView editor = MainTest.editor(main);
        // Clicking the first action in Main's editor starts the action editor for a result, and
        // that intent is opened as a real ActionEdit.
        editor.actionList.performItemClick(editor.actionList.getChildAt(0), 0, 0);
        ShadowActivity.IntentForResult editing = shadowOf(main).getNextStartedActivityForResult();
        ActionEdit edit = open(editing.intent);

        click(edit.chooseButtons[0]);
        ShadowActivity.IntentForResult selecting = shadowOf(edit).getNextStartedActivityForResult();
        FileSelect select = Robolectric.buildActivity(FileSelect.class, selecting.intent).setup().get();
        idle();
        // "..", then the file
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle();
        // Results are passed back by hand at each level, from the file chooser to the action
        // editor and then from the action editor to Main, whose task then holds the file path.
        shadowOf(edit).receiveResult(selecting.intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        click(edit.findViewById(R.id.button_ok));
        shadowOf(main).receiveResult(editing.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        assertEquals(shot.getPath(), editor.getTask().getAction(0).getTextArg(0).getValue());
    }

    @Test
    public void statePickerWritesTheStateCode() throws InterruptedException {
        ActionEdit edit = open(new TaskAction(547));
        edit.showStatePicker(1);
        pick("Battery Level");
        // The state picker writes the state's numeric code, 140 for Battery Level, not its name.
        assertEquals("140", edit.editTexts[1].getText().toString());
    }

    @Test
    public void appPickerSetsTheApp() throws InterruptedException {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.maps";
        info.activityInfo.name = "com.example.maps.Main";
        info.nonLocalizedLabel = "Maps";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), info);
        ActionEdit edit = open(new TaskAction(18));
        click(edit.chooseButtons[0]);
        pick("Maps");
        // The row shows the app's label, while the saved argument keeps the package name.
        assertEquals("Maps", edit.valueTexts[0].getText().toString());
        click(edit.findViewById(R.id.button_ok));
        assertEquals("com.example.maps", result(edit).getAppArg(0).getPackageString());
    }

    @Test
    public void actionPickerWritesTheActionCode() throws InterruptedException {
        ActionEdit edit = open(new TaskAction(547));
        edit.showActionPicker(1);
        pick("For");
        assertEquals("39", edit.editTexts[1].getText().toString());
    }

    @Test
    public void bluetoothPickerWritesTheDeviceAddress() throws InterruptedException {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothDevice car = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(car).setName("Car");
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setBondedDevices(Collections.singleton(car));
        ActionEdit edit = open(new TaskAction(547));
        // showBluetoothPicker takes only a title, so the target row is chosen through
        // selectedIndex first.
        edit.selectedIndex = 1;
        edit.showBluetoothPicker(R.string.dialog_title_bt_address);
        AbsListView list = shownList();
        // The only bonded device is at position 0, and its address is written, not its name Car.
        list.performItemClick(null, 0, 0);
        idle();
        assertEquals("00:11:22:33:44:55", edit.editTexts[1].getText().toString());
    }

    @Test
    public void localePickerWritesLanguageAndCountry() throws InterruptedException {
        ActionEdit edit = open(new TaskAction(547));
        edit.showLocalePicker(1);
        pick("English / United States");
        // The list shows language and country, and the row gets the language tag en-US.
        assertEquals("en-US", edit.editTexts[1].getText().toString());
    }
}
