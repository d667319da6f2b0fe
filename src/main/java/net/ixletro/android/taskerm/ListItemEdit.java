/*
 * Edits one list item, which has a label, an icon, an action and an optional selected state. The
 * item arrives as a bundle under "item" and goes back the same way in the result intent. Rows are
 * built from the itemFields spec, and refreshRows sets each row's visibility from its type. The
 * icon and action are picked in child activities (requests 4 and 5), whose results change the item
 * and refresh only the affected row. Before finishing and before saving instance state, saveItem
 * copies the widgets into the item.
 */
package net.ixletro.android.taskerm;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;

import com.fenvolia.taskerm.util.PermissionDenied;
import com.fenvolia.taskerm.util.Permissions;

public class ListItemEdit extends HasArgsEdit {
    // per row: type, label, key, flags
    protected static final ArgSpec itemFields = new ArgSpec(4,
            1, R.string.pl_label, "w", 0,
            4, R.string.pl_icon, "", 0,
            1, R.string.pl_action, "act", 0,
            3, R.string.pl_selected, "", 0
    );

    /**
     * Null only until onCreate ends. After that it always holds an item, new if none was passed
     * in.
     */
    private ListItem item = null;
    /**
     * Decides whether the check box row is shown and whether saveItem may clear the selected
     * state.
     */
    private boolean showSelect = false;
    /**
     * Passed to ImageSelect. It defaults to 511 when neither the intent nor the saved state
     * provides it.
     */
    private int imageSelectFlags;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.initActivity(savedInstanceState, R.layout.arglist);

        initList();

        // A fresh launch reads the intent. A recreation reads the state that onSaveInstanceState
        // wrote, which it writes only when item was non-null.
        if (savedInstanceState == null) {
            Intent intent = getIntent();

            if (intent.hasExtra("item")) {
                item = new ListItem(new ActionBundle(intent.getBundleExtra("item")));
            }

            showSelect = intent.getBooleanExtra("showSelect", false);

            imageSelectFlags = intent.getIntExtra("imageSelectFlags", 511);
        } else {
            if (savedInstanceState.containsKey("item")) {
                item = new ListItem(new ActionBundle(savedInstanceState.getBundle("item")));
            }

            showSelect = savedInstanceState.getBoolean("showSelect");
            imageSelectFlags = savedInstanceState.getInt("imageSelectFlags", 511);
        }

        if (item == null) {
            item = new ListItem();
        }

        // -1 refreshes every row.
        refreshRows(-1);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (item != null) {
            // The item is updated from the widgets first, so unsaved edits survive recreation.
            saveItem();

            savedInstanceState.putBundle("item", item.getActionBundle(0).toBundle());
            savedInstanceState.putBoolean("showSelect", showSelect);
            savedInstanceState.putInt("imageSelectFlags", imageSelectFlags);
        }
    }

    /**
     * Used both when finishing and when saving instance state.
     */
    private void saveItem() {
        // Row indices follow itemFields: 0 is the label, 1 the icon, 2 the action and 3 the check
        // box. A hidden check box was never loaded from the item, so it doesn't uncheck it.
        item.setText(Util.getViewText(editTexts[0]));

        if (checkBoxes[3].isChecked())
            item.check();
        else if (showSelect)
            item.uncheck();
    }

    /**
     * Always returns true, so the home menu item counts as handled.
     */
    private boolean saveAndFinish() {
        saveItem();

        Intent resultIntent = new Intent();
        resultIntent.putExtra("item", item.getActionBundle(0).toBundle());
        setResult(RESULT_OK, resultIntent);
        finish();

        return true;
    }

    private void initList() {
        // 1583: layout flags for the argument rows
        buildArgLayouts(itemFields.count(), 1583);
    }

    /**
     * changedRow -1 refreshes all rows, otherwise only that index. Each row starts as a visible
     * layout with every sub-view hidden, and its type then turns on the parts it needs.
     */
    public void refreshRows(int changedRow) {
        for (int i = 0; i < itemFields.count(); i++)
            if (changedRow == -1 || changedRow == i) {
                String label = ResourceStrings.get(this, itemFields.labelRes(i));
                int visLayout = View.VISIBLE, visEdit = View.GONE, visValue = View.GONE,
                        visIcon = View.GONE, visSelect = View.GONE, visCheck = View.GONE;
                switch (itemFields.type(i)) {
                    case 1: { // text
                        editTexts[i].setLines(1);

                        // Only the row keyed "w", the label, capitalizes words.
                        DialogUtil.setupEditText(editTexts[i], itemFields.key(i).equals("w") ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS : InputType.TYPE_CLASS_TEXT);

                        // A text row other than the label is the action row. It shows the action's
                        // description when there is one, and its choose button is always shown.
                        if (i != 0) {
                            TaskAction action = item.getAction();
                            if (action != null) {
                                String desc = action.getDescription(getResources(), false);
                                valueTexts[i].setText(desc);
                                visValue = View.VISIBLE;
                            }

                            visSelect = View.VISIBLE;
                        } else {
                            String text = item.getText();
                            editTexts[i].setText(text);
                            visEdit = View.VISIBLE;
                        }
                        break;
                    }
                    case 3: { // check box
                        if(showSelect) {
                            visCheck = View.VISIBLE;
                            checkBoxes[i].setChecked(item.isChecked());
                        } else {
                            // Hiding the outer layout removes the whole row, including its label.
                            visLayout = View.GONE;
                        }
                        break;
                    }
                    case 4: { // icon
                        boolean customImageLoaded = drawIconArg(i, item.getIcon(), 1.0f);

                        // The value text is shown only when no custom image was drawn.
                        if (!customImageLoaded)
                            visValue = View.VISIBLE;

                        visIcon = View.VISIBLE;
                        break;
                    }
                    default:
                        break;
                }
                outerLayouts[i].setVisibility(visLayout);
                this.labels[i].setText(label);
                labels[i].setVisibility(View.VISIBLE);
                editTexts[i].setVisibility(visEdit);
                valueTexts[i].setVisibility(visValue);
                iconFrames[i].setVisibility(visIcon);
                cropButtons[i].setVisibility(View.GONE);
                chooseButtons[i].setVisibility(visSelect);
                checkBoxes[i].setVisibility(visCheck);
            }
    }

    private void focusRow(int row) {
        editTexts[row].requestFocus();

        // Only the action row opens an editor. For the other rows, the click just moves focus.
        if (row == 2) {
            TaskAction action = null;

            if (item.hasAction()) {
                action = item.getAction();
            }

            launchActionEdit(action);
        }
    }

    @Override
    public void onClick(View which) {

        // Looks up the clicked view among every row's icon and choose button. An icon click opens
        // ImageSelect with request 4.
        for (int i = 0; i < 17; i++) {
            if (which == icons[i]) {
                startActivityForResult(ImageSelect.createIntent(this, imageSelectFlags),
                        4);
            } else if (which == chooseButtons[i]) {
                focusRow(i);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.buildOptionsMenu(menu, R.string.ml_help_this_screen, -1);
    }

    @Override
    public void onBackPressed() {
        saveAndFinish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;

        switch (item.getItemId()) {
            // Menu id 6 finishes without saving and without setting a result, unlike home, which
            // saves.
            case 6:
                finish();
                break;
            case android.R.id.home:
                consumed = saveAndFinish();
                break;
            default:
                consumed = handleOptionsItem(item, null, "help/list_item_edit.html");
                break;
        }

        return consumed;
    }

    @Override
    public void onValueSelected(int row) {
        refreshRows(row);
    }

    private void launchActionEdit(TaskAction action) {
        Intent actIntent = new Intent(this, ActionEdit.class);
        actIntent.putExtra("raf", ActionEdit.Mode.None.toString());
        actIntent.putExtra("actioncode", -1);
        actIntent.putExtra("noa", 1);

        if (action != null) {
            // Plugin actions (code 1000 or above) whose plugin is not available show an error, and
            // the editor is not opened.
            if (action.getCode() >= 1000 && !ConditionRegistry.isAvailable(ConditionRegistry.ConditionKind.Action, action.getCode())) {
                Util.flashError(this, R.string.err_missing_plugin);
                return;
            }
            actIntent.putExtra("aci", action.serialize(0).toBundle());
        }
        startActivityForResult(actIntent, 5);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled child activity leaves the item unchanged.
        if (resultCode == RESULT_OK) {
            TaskIcon icon;
            switch (requestCode) {
                case 4:
                    icon = ImageSelect.getResult(data);
                    // No image chosen gives an empty TaskIcon, which clears the icon instead of
                    // keeping the old one.
                    if (icon == null) icon = new TaskIcon();

                    item.setIcon(icon);
                    refreshRows(1);
                    break;
                case 5:
                    Bundle b = data.getBundleExtra("actisss");

                    // An OK result without the action bundle is logged and ignored.
                    if (b == null)
                        Log.warn("LIE", "oar: null action bundle");
                    else {
                        TaskAction action = new TaskAction(new ActionBundle(b));
                        item.setAction(action);
                        refreshRows(2);
                    }
                    break;
            }
        }
    }

    /**
     * Does nothing on this screen.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    /**
     * Does nothing on this screen.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Does nothing on this screen.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Does nothing on this screen.
     */
    @Override
    public void onPermissionDenied(Permissions permission, PermissionDenied status) {

    }
}
