/*
 * Opens one task action for editing. onCreate sets up the condition views, then takes the action
 * from a packed bundle, from a bare code, or from a picker dialog. open then builds one row per
 * arg and binds each row from the action's typed args. Row contents go back into the action
 * through readRows. saveAndFinish calls it only after the mandatory args and conditions pass, and
 * onSaveInstanceState calls it without checks. Every picker (app, task, scene, icon, file) writes
 * its pick into a row or into the action, then calls onValueSelected, which passes the row index
 * to actionHelper.
 */
package net.ixletro.android.taskerm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.SeekBar;

import io.reactivex.Single;

import com.fenvolia.taskerm.action.ActionRegistry;
import com.fenvolia.taskerm.action.TaskerAction;
import com.fenvolia.taskerm.helper.EditHelper;
import com.fenvolia.taskerm.helper.actions.ActionEditHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Edits one action: a row per arg of its spec, its label and its "if" condition. OK returns the
 * packed action under "actisss", with "actionindex" echoing the caller's position; cancel returns
 * nothing. The action comes packed under "aci"; without it a new action of "actioncode" is made,
 * or the user picks one when that is -1 or absent.
 */
public class ActionEdit extends HasArgsEdit {
    public enum Mode {None}

    // names of what the action belongs to, for its edit helper
    public static final String EXTRA_TASK = "task";
    public static final String EXTRA_PROJECT = "project";
    public static final String EXTRA_PROFILE = "profile";
    public static final String EXTRA_SCENE = "scene";

    // MacroEditView reads the result under this request code
    private static final int REQUEST_EDIT_ACTION = 65031;
    /**
     * ImageSelect's request from an icon row's click. onActivityResult writes the picked icon into
     * the row held in selectedIndex.
     */
    private static final int REQUEST_ICON = 4;
    // HasArgsEdit.startFileSelect's request
    private static final int REQUEST_FILE = 7;
    // HasArgsEdit.editScene asks SceneEdit under this code
    private static final int REQUEST_SCENE = 2;
    // rows: outer, edit text, icon, label, check box, spinner, value text, choose, variable button,
    // parameter edit
    private static final int ROW_FLAGS = 0x1e6f;

    // the action's own part of the editor; set when the action is open
    public ActionEditHelper<?> actionHelper;

    /**
     * The action under edit; null until open runs. bindRow fills the rows from it and readRows
     * copies them back into it. The app and icon pickers write their picks straight into it.
     */
    private TaskAction action;
    /**
     * open builds this from the action, together with setting action. It is handed to the
     * HasArgsEdit helpers for icons, text args, conditions and the variable picker.
     */
    private ArgValues argValues;
    private EditText labelEdit;

    /**
     * Starts the editor for a result. sceneVars and variableNames come back through
     * getExtraVariables, and a projectId below zero sends no project.
     */
    public static void launch(Activity activity, Context context, Task task, int position, Integer actionCode, String textToFind,
                              String sceneName, ArrayList<String> sceneVars, List<String> variableNames, int projectId) {
        Intent intent = new Intent(context, ActionEdit.class);
        // a negative position adds a new action: of actionCode when the caller picked one, else the
        // user picks it here
        intent.putExtra("actionindex", position);
        // An existing action travels packed, so the editor rebuilds it from the bundle rather than
        // sharing the task's object.
        if (position >= 0)
            intent.putExtra("aci", task.getAction(position).serialize(0).toBundle());
        else if (actionCode != null)
            intent.putExtra("actioncode", actionCode.intValue());
        // An unnamed task sends null as its name.
        intent.putExtra(EXTRA_TASK, task.hasName() ? task.getName() : null);
        // projects have no names yet, so the project goes by its id
        intent.putExtra(EXTRA_PROJECT, projectId < 0 ? null : String.valueOf(projectId));
        intent.putExtra(EXTRA_SCENE, sceneName);
        intent.putStringArrayListExtra("svs", sceneVars);
        // The list is copied because the extra takes an ArrayList. A null list stays null, which
        // getExtraVariables skips.
        intent.putStringArrayListExtra("vns", variableNames == null ? null : new ArrayList<>(variableNames));
        activity.startActivityForResult(intent, REQUEST_EDIT_ACTION);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // initActivity comes first because it sets the layout that the findViewById calls below
        // read.
        initActivity(savedInstanceState, R.layout.actionedit);
        labelEdit = findViewById(R.id.label_edit);
        findViewById(R.id.button_ok).setOnClickListener(v -> saveAndFinish());
        findViewById(R.id.button_cancel).setOnClickListener(v -> finish());

        // The condition block is set up before any action opens, because loadConditions in open
        // fills these views.
        initConditionViews(false);
        setConditionLabel(R.string.an_if);
        setConditionOptions(true, R.string.word_variable, R.string.pl_value);
        setConditionVisibility(View.VISIBLE);

        // Missing extras give no bundle and code -1, which leads to the picker. A packed action
        // wins over a code, and onSaveInstanceState stores the open action under this same "aci"
        // key. Example: extras holding only "actioncode" 30 open a fresh action of code 30.
        Bundle packed = extras == null ? null : extras.getBundle("aci");
        int code = extras == null ? -1 : extras.getInt("actioncode", -1);
        if (packed != null)
            open(new TaskAction(new ActionBundle(packed)));
        else if (code >= 0)
            open(new TaskAction(code));
        else
            showNewActionPicker();
    }

    /**
     * The picker lists getLabels' names. A message with what 1 carries the chosen name under
     * "text", and getCode turns it back into a code. A message with what 99 closes the editor with
     * no result; other messages are ignored.
     */
    private void showNewActionPicker() {
        RadioListDialog.newInstance(this, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1)
                    open(new TaskAction(ActionSpecs.getCode(msg.getData().getString("text"))));
                else if (msg.what == 99)
                    finish();
            }
        }, R.string.dt_action_select).setItems(ActionSpecs.getLabels()).setFilter(true).show(this);
    }

    private void open(TaskAction action) {
        // action and argValues are set first, since plugInHelper, bindRow, loadIconArg and
        // loadConditions all read them.
        this.action = action;
        argValues = new ArgValues(action);
        plugInHelper();
        setTitle(action.getActionName());
        labelEdit.setText(action.hasLabel() ? action.getLabel() : "");
        int count = action.getArgCount();
        // buildArgLayouts creates the row view arrays that bindRow and the spinner listener index
        // into, so it must come before them.
        buildArgLayouts(count, ROW_FLAGS);
        for (int i = 0; i < count; i++)
            bindRow(i);
        // The spinner listener is installed only after the rows are bound, and only when there are
        // rows. It finds the firing spinner's row by identity and forwards that index.
        if (count > 0)
            setSpinnerListeners(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    for (int i = 0; i < count; i++) {
                        if (parent == spinners[i])
                            onValueSelected(i);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            }, count);
        loadConditions(argValues);
        updateConditionVisibility();
    }

    // the action's own part of the editor, or a plain one for an action that brings none
    private void plugInHelper() {
        // The registry entry may bring its own edit part. A missing entry or a null createEdit
        // falls back to a plain ActionEditHelper with null, and a non-null result is cast to
        // ActionEditHelper.
        TaskerAction<?, ?, ?> base = ActionRegistry.get(action.getCode());
        EditHelper own = base == null ? null : base.createEdit(this);
        actionHelper = own == null ? new ActionEditHelper<>(this, null) : (ActionEditHelper<?>) own;
    }

    /**
     * Shows the views that fit arg i's type and fills them from the action, using ActionSpec's
     * type numbers: 0 int, 1 text, 2 app, 3 bool, 4 icon. An int with a choices array gets a
     * spinner. Any other int, and any text, gets an edit text plus a variable button, so a
     * variable name can stand in. Types 5 and 6 have every value view hidden.
     */
    private void bindRow(final int i) {
        int code = action.getCode();
        int type = action.getArgType(i);
        String[] choices = type == 0 ? ActionSpecs.getArgChoices(getResources(), code, i, action) : null;
        labels[i].setText(ActionSpecs.getArgName(getResources(), code, i));
        CollectionUtil.setVisible(editTexts[i], type == 1 || type == 0 && choices == null);
        CollectionUtil.setVisible(varButtons[i], type == 1 || type == 0 && choices == null);
        CollectionUtil.setVisible(spinners[i], choices != null);
        CollectionUtil.setVisible(checkBoxes[i], type == 3);
        CollectionUtil.setVisible(iconFrames[i], type == 4);
        CollectionUtil.setVisible(valueTexts[i], type == 2);
        // The choose button serves app args, text args whose hint is exactly "tname" or "file",
        // and scene-name args. Example: code 47 arg 0 has hint "sname", so it shows the edit text,
        // the variable and choose buttons, and the scene edit button.
        CollectionUtil.setVisible(chooseButtons[i], type == 2 || type == 1 && ActionSpecs.getArgHint(code, i).matches("tname|file") || ActionSpecs.isSceneArg(action, i));
        // a scene name's scene is edited from its row
        CollectionUtil.setVisible(paramEditButtons[i], ActionSpecs.isSceneArg(action, i));
        paramEditButtons[i].setOnClickListener(this);
        CollectionUtil.setVisible(cropButtons[i], false);
        switch (type) {
            case 0:
                // The spinner opens on the arg's stored int. A plain int shows its display text,
                // which may be a variable name.
                if (choices != null)
                    setSpinnerOptions(i, choices, action.getIntArg(i).getValue());
                else
                    editTexts[i].setText(action.getIntArg(i).getDisplayText());
                break;
            case 1:
                TextArg text = action.getTextArg(i);
                // An unset text arg shows as an empty field.
                editTexts[i].setText(text.isSet() ? text.getValue() : "");
                break;
            case 2:
                valueTexts[i].setText(action.getAppArg(i).getDescription());
                break;
            case 3:
                // The box is set without a signal so that binding does not reach the helper. The
                // listener added after it forwards only later toggles.
                checkBoxes[i].setCheckedNoSignal(action.getBoolArg(i).isTrue());
                checkBoxes[i].setOnCheckedChangeListener((box, checked) -> onValueSelected(i));
                break;
            case 4:
                loadIconArg(argValues, i);
                break;
        }
        updateFrameVisibility(i);
    }

    /**
     * Copies the rows into the action. With check, a number outside its spec's "min:max" range
     * (the variable form aside) is refused with an error and false; without, it is left out.
     */
    private boolean readRows(boolean check) {
        for (int i = 0; i < action.getArgCount(); i++) {
            // Types 2 and 4 have no case here, because the app picker and the icon result write
            // those args into the action as soon as they are picked.
            switch (action.getArgType(i)) {
                case 0:
                    // A visible spinner marks a choice row, whose index is stored with no range
                    // test.
                    if (spinners[i].getVisibility() == View.VISIBLE) {
                        action.setIntArg(i, getSpinnerSelection(i));
                        break;
                    }
                    String text = CollectionUtil.getText(editTexts[i]).trim();
                    // A variable name is kept as text and skips the range test.
                    if (VarUtil.isVariable(text)) {
                        action.setStringArg(i, text);
                        break;
                    }
                    // Example: code 30 arg 0 has hint "0:999". Typed "1500" parses but is above
                    // 999, so with check the error names the row, 0 and 999; without check the arg
                    // keeps its old value. Text that does not parse takes the same path.
                    String[] range = ActionSpecs.getArgHint(action.getCode(), i).split(":");
                    Integer value = CollectionUtil.parseInt(text);
                    if (value != null && value >= Integer.parseInt(range[0]) && value <= Integer.parseInt(range[1]))
                        action.setIntArg(i, value);
                    else if (check)
                        return CollectionUtil.error(this, R.string.f_bad_number, labels[i].getText(), range[0], range[1]);
                    break;
                case 1:
                    applyArgValue(argValues, i);
                    break;
                case 3:
                    action.setBoolArg(i, checkBoxes[i].isChecked());
                    break;
            }
        }
        // Label and conditions are written only once every row has passed. An early return leaves
        // the rows before the failing one already copied.
        action.setLabel(CollectionUtil.getText(labelEdit));
        action.setCondition(getConditions());
        return true;
    }

    private void saveAndFinish() {
        // The checks run in order and stop at the first failure: mandatory args against the spec,
        // then conditions, then the rows' ranges. The rows are therefore copied only after the
        // first two pass.
        if (!validateMandatoryArgs(this, new ArgSpecList(getResources(), ActionSpecs.getSpec(action.getCode())))
                || !validateConditions(false, true, true) || !readRows(true))
            return;
        Intent result = new Intent();
        result.putExtra("actisss", action.serialize(0).toBundle());
        // The caller's position is echoed back, or -1 when it is absent, so a negative value still
        // marks a new action.
        result.putExtra("actionindex", getIntent().getIntExtra("actionindex", -1));
        setResult(RESULT_OK, result);
        finish();
    }

    private void showAppPicker(final int row) {
        final PackageManager pm = getPackageManager();
        // Lists the launcher activities. names is built in the same order as apps, so the dialog's
        // "index" picks the matching entry, and the arg gets its package, activity class name and
        // shown label.
        final List<ResolveInfo> apps = pm.queryIntentActivities(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0);
        List<String> names = new ArrayList<>();
        for (ResolveInfo app : apps)
            names.add(app.loadLabel(pm).toString());
        RadioListDialog.newInstance(this, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    ResolveInfo app = apps.get(msg.getData().getInt("index"));
                    AppArg arg = action.getAppArg(row);
                    arg.setApp(app.activityInfo.packageName, app.activityInfo.name, msg.getData().getString("text"));
                    valueTexts[row].setText(arg.getDescription());
                    onValueSelected(row);
                }
            }
        }, R.string.pl_app).setItemsFromList(names).show(this);
    }

    @Override
    public void onClick(View view) {
        // Condition views are handled first; of them, only the condition's variable button opens a
        // picker from here.
        if (handleConditionClick(view, argValues)) {
            if (view == conditionVarButton)
                showVariablePicker(R.string.dialog_title_variable_select, false, argValues, null);
            return;
        }
        // Each row's views are compared with the clicked view. The else-if order decides what a
        // choose button does: app args open the app list, "file" hints open the file chooser, and
        // the rest (task and scene names) open a name picker that writes into the edit text.
        for (int i = 0; i < action.getArgCount(); i++) {
            // A final copy of i for the handler below to capture.
            final int row = i;
            if (view == varButtons[i]) {
                editTexts[i].requestFocus();
                showVariablePicker(R.string.dialog_title_variable_select, false, argValues, null);
            } else if (view == icons[i]) {
                // Kept so that onActivityResult knows which row the icon belongs to.
                selectedIndex = i;
                startActivityForResult(ImageSelect.createIntent(this, ImageSelect.FLAG_BUILT_IN | ImageSelect.FLAG_APPS), REQUEST_ICON);
            } else if (view == chooseButtons[i] && action.getArgType(i) == 2) {
                showAppPicker(i);
            } else if (view == chooseButtons[i] && ActionSpecs.getArgHint(action.getCode(), i).equals("file")) {
                startFileSelect(i, FileSelect.Callback.File, labels[i].getText().toString());
            } else if (view == paramEditButtons[i]) {
                // Opens the scene named in the row, or a new one of that name when none is stored.
                editScene(i, getScene(CollectionUtil.getText(editTexts[i]).trim()), 0);
            } else if (view == chooseButtons[i]) {
                Handler handler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        if (msg.what == 1) {
                            editTexts[row].setText(msg.getData().getString("text"));
                            onValueSelected(row);
                        }
                    }
                };
                if (ActionSpecs.isSceneArg(action, i))
                    showScenePicker(handler);
                else
                    showTaskPicker(handler, getTaskStore());
            }
        }
    }

    private void showScenePicker(Handler handler) {
        // With no stored scenes the user gets a toast instead of an empty list.
        List<String> names = ProjectLookup.getStore(this).getSceneNames();
        if (names.isEmpty())
            CollectionUtil.toast(this, R.string.actionedit_no_scenes_defined);
        else
            RadioListDialog.newInstance(this, handler, R.string.word_scene).setItemsFromList(names).show(this);
    }

    // the stored scene of the name, else a new empty one
    private Scene getScene(String name) {
        Scene stored = ProjectLookup.getStore(this).getScene(name);
        if (stored != null)
            return stored;
        ActionBundle empty = new ActionBundle("Scene", 1);
        empty.putString("name", name);
        return new Scene(empty);
    }

    // the text that SceneEdit gives back is stored when it is a named scene, else refused
    private void storeScene(String xml) {
        try {
            // A parse failure is logged and falls through to the same error as a scene with an
            // empty name; only a named scene reaches the store.
            Scene scene = new Scene(new ActionBundle(xml));
            if (!TextUtils.isEmpty(scene.getName())) {
                ProjectLookup.getStore(this).mergeScene(scene);
                return;
            }
        } catch (RuntimeException e) {
            Log.warn("ActionEdit", "not a scene", e);
        }
        CollectionUtil.error(this, R.string.actionedit_err_not_a_scene);
    }

    @Override
    public void onValueSelected(int index) {
        // Every row change ends here: spinners, check boxes and each picker result pass the row
        // index to the action's helper.
        actionHelper.onItemSelected(index);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The base class gets each result first; this method handles only the requests it leaves.
        if (handleActivityResult(requestCode, resultCode, data))
            return;
        if (requestCode == REQUEST_ICON && resultCode == RESULT_OK) {
            TaskIcon icon = ImageSelect.getResult(data);
            // A null pick stores an empty TaskIcon in place of the old one.
            action.setArg(selectedIndex, icon == null ? new TaskIcon() : icon);
            loadIconArg(argValues, selectedIndex);
            onValueSelected(selectedIndex);
        } else if (requestCode == REQUEST_FILE && resultCode == RESULT_OK) {
            onFileSelected(data.getStringExtra("path"), data.getStringExtra("type"), false, false);
            onValueSelected(selectedIndex);
        } else if (requestCode == REQUEST_SCENE && resultCode == RESULT_OK) {
            // The edited scene comes back as text under "sc" and goes to the store, not into any
            // row.
            storeScene(data.getStringExtra("sc"));
        }
    }

    // the long-clicked variable's value; the editor holds no run's locals, so a local one is unset
    @Override
    protected Single<String> resolveVariableLabel(String taskerVariableName, String actionLabel, List<String> extraVars) {
        String value = VarUtil.resolveVar(this, taskerVariableName, null);
        // A missing value becomes "", so the Single emits a string either way.
        return Single.just(value == null ? "" : value);
    }

    // the rows' state goes with the action, since the rows are rebuilt from it
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (action != null) {
            // readRows(false) drops out-of-range numbers instead of showing an error while the
            // state is saved. With no action open, for example while the picker is still up,
            // nothing is saved.
            readRows(false);
            outState.putBundle("aci", action.serialize(0).toBundle());
        }
    }

    @Override
    public List<String> getExtraVariables() {
        // Scene variables come before the caller's names. Duplicates are kept and absent lists are
        // skipped.
        List<String> names = new ArrayList<>();
        for (String key : new String[]{"svs", "vns"}) {
            List<String> list = getIntent().getStringArrayListExtra(key);
            if (list != null)
                names.addAll(list);
        }
        return names;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return buildOptionsMenu(menu, R.string.ml_help_this_screen, -1);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Item 6 and the home button close the editor like cancel, with no result.
        if (item.getItemId() == 6 || item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return handleOptionsItem(item, null, "help/action_edit.html");
    }

    /**
     * Empty: seek bar moves need no handling here.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
