package net.ixletro.android.taskerm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

/**
 * The app's UI: the task editor, behind the licence screen. isActive holds while it is in front.
 */
public class Main extends Activity implements MacroEditView.ActionCallbacks {
    // the action to open, as a String index
    public static final String EXTRA_ACTION_INDEX = "actionIndex";
    public static final String EXTRA_TASKER_UI = "taskerUi";
    // the task to open, an int ID
    public static final String EXTRA_TASK_ID = "taskId";
    public static final int LAUNCH_MODE = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP;

    private static final int REQID_LICENCE = 1;
    // the options menu's own items, beside the editor's
    private static final int MENU_RUN = 1;
    private static final int MENU_STEP = 2;

    private static volatile boolean active = false;
    // the licence screen answered OK in this process: a recreated Main does not ask again
    private static boolean licenceAnswered = false;

    private MacroEditView editor;

    public static boolean isActive() { return active; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        editor = new MacroEditView(this);
        setContentView(editor);
        // 4 shows the task's icon, 8 the tips and the task properties item
        editor.setup(this, this, -1, 4 | 8, false);
        if (Util.isLicensed(this) || savedInstanceState != null && licenceAnswered)
            openTask(savedInstanceState);
        else
            startActivityForResult(new Intent(this, Licence.class), REQID_LICENCE);
    }

    // the task the intent names, scrolled to its action; the task picker when it names none.
    // Recreated, the task that was open (the picker if none was)
    private void openTask(Bundle state) {
        if (state != null) {
            editor.setTask(null, state.getInt(EXTRA_TASK_ID, -1));
            return;
        }
        editor.setTask(null, getIntent().getIntExtra(EXTRA_TASK_ID, -1));
        String actionIndex = getIntent().getStringExtra(EXTRA_ACTION_INDEX);
        if (actionIndex != null && editor.getTask() != null)
            editor.setTopAction(Integer.parseInt(actionIndex));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQID_LICENCE) {
            // the licence screen answers OK while the trial or a licence lasts, else 2
            if (resultCode == RESULT_OK) {
                licenceAnswered = true;
                openTask(null);
            } else
                finish();
        } else if (MacroEditView.isActivityRequest(requestCode))
            editor.onActivityResult(requestCode, resultCode, data);
        // a variable type's editor, opened from the task properties
        else if (getFragmentManager().findFragmentByTag("taskoptions") != null)
            getFragmentManager().findFragmentByTag("taskoptions").onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_RUN, Menu.NONE, R.string.ml_run);
        menu.add(Menu.NONE, MENU_STEP, Menu.NONE, R.string.ml_step);
        editor.buildOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_RUN || item.getItemId() == MENU_STEP) {
            runTask(item.getItemId() == MENU_STEP);
            return true;
        }
        return editor.handleOptionsItem(item, "help/task_edit.html") || super.onOptionsItemSelected(item);
    }

    // the open task as the editor shows it; a step runs its current action, after the last the first again
    private void runTask(boolean step) {
        Task task = editor.getTask();
        if (!editor.validateNotEmpty(true))
            return;
        int current = task.getCurrentIndex();
        task.execute(this, step, step && current < task.getActionCount() ? current : -1, editor.getProjectId());
    }

    // the open task, reopened by a recreated Main
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (editor.getTask() != null)
            outState.putInt(EXTRA_TASK_ID, editor.getTask().getId());
    }

    // leaving with Back: a task whose blocks don't close stays open, with the message
    @Override
    public void onBackPressed() {
        if (editor.getTask() == null || editor.validateForEdit(true))
            super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        active = true;
    }

    @Override
    protected void onPause() {
        active = false;
        // leaving the editor keeps the open task (the picker may hold one not yet opened)
        if (editor.actionAdapter != null)
            editor.mergeMacro(-1);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        editor.release();
        super.onDestroy();
    }

    // an edit starts: Main keeps nothing that it would reset
    @Override
    public void onReset() {
    }

    // only sent with flag 1, which Main does not set: it opens the chosen task itself
    @Override
    public void onAccept() {
    }

    // the task picker, the new task dialog or the lock code was cancelled

    @Override
    public void onCancel() {
        finish();
    }
}
