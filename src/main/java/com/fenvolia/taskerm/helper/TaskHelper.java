package com.fenvolia.taskerm.helper;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.ActionMode;

import com.fenvolia.taskerm.dialog.Dialogs;
import com.fenvolia.taskerm.dialog.TaskDialogResult;
import com.fenvolia.taskerm.rx.RxScheduler;

import net.ixletro.android.taskerm.ActionAdapter;
import net.ixletro.android.taskerm.ActionSpecs;
import net.ixletro.android.taskerm.Log;
import net.ixletro.android.taskerm.MacroEditView;
import net.ixletro.android.taskerm.NameCheckResult;
import net.ixletro.android.taskerm.ProjectLookup;
import net.ixletro.android.taskerm.R;
import net.ixletro.android.taskerm.RadioListDialog;
import net.ixletro.android.taskerm.ResourceStrings;
import net.ixletro.android.taskerm.Task;
import net.ixletro.android.taskerm.TaskAction;

import java.util.List;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * The task editor's work on its task: changes to the action list as batches that run in order,
 * the action picker, searching, and making a task out of selected actions.
 */
public class TaskHelper {
    private static final String TAG = "TaskHelper";
    // the Perform Task action, whose first arg names the task
    private static final int CODE_PERFORM_TASK = 130;

    private final Activity activity;
    private final MacroEditView editView;
    private CompositeDisposable subscriptions;

    public TaskHelper(Activity activity, MacroEditView editView) {
        this.activity = activity;
        this.editView = editView;
    }

    public void init() {
        subscriptions = new CompositeDisposable();
    }

    // batches still running are dropped
    public void dispose() {
        subscriptions.dispose();
    }

    private static Completable change(Runnable change) {
        return Completable.fromRunnable(change);
    }

    // The editor refreshes and checks the task after every change, so these need no more from
    // an edited action than from a moved one.
    public Completable addAction(Task task, TaskAction action, boolean edited) {
        return appendAction(task, action);
    }

    public Completable insertAction(Task task, TaskAction action, int index, boolean edited) {
        return change(() -> task.insertAction(action, index));
    }

    // at index, or at the end when index is past the last action
    public Completable pasteAction(Task task, TaskAction action, int index) {
        return change(() -> {
            if (index < task.getActionCount())
                task.insertAction(action, index);
            else
                task.addAction(action);
        });
    }

    public Completable appendAction(Task task, TaskAction action) {
        return change(() -> task.addAction(action));
    }

    public void run(Completable batch) {
        subscriptions.add(batch.subscribe(() -> { }, e -> Log.error(TAG, "run", e)));
    }

    // after runs on the main thread once the batch is done
    public void runThen(Completable batch, Function0<Unit> after) {
        subscriptions.add(batch.observeOn(RxScheduler.mainScheduler)
                .subscribe(after::invoke, e -> Log.error(TAG, "runThen", e)));
    }

    public void runInBackground(Runnable runnable) {
        RxScheduler.runInBackground(runnable);
    }

    public void runOnUi(Runnable runnable) {
        RxScheduler.runOnMain(runnable);
    }

    public void onActionEdited() {
        Log.debug(TAG, "action edited, " + editView.getSelectedNoActions() + " actions");
    }

    // once the dialog is closed, with OK or otherwise
    public void onDialogResult(Single<TaskDialogResult> dialog, Consumer<TaskDialogResult> onResult) {
        subscriptions.add(dialog.subscribe(onResult, e -> Log.error(TAG, "dialog", e)));
    }

    /**
     * Lists the actions by name; the one picked is added to the task through ActionEdit (after
     * the selection, in action mode).
     */
    public void showActionPicker(Activity activity, boolean filter) {
        RadioListDialog.newInstance(activity, new Handler(Looper.getMainLooper(), msg -> {
            if (msg.what == 1)
                editView.insertAction(ActionSpecs.getCode(msg.getData().getString("text")), null);
            return true;
        }), R.string.dt_action_select).setItems(ActionSpecs.getLabels()).setFilter(filter).show(activity);
    }

    // the last selected action, after which pasted copies go
    public int getTopIndex(ActionAdapter adapter) {
        List<Integer> selected = adapter.getSelectedIndices(true);
        return selected.isEmpty() ? -1 : selected.get(selected.size() - 1);
    }

    /**
     * The first action at or after lastPos + 1 (or from the start, for new text) whose
     * description holds lowerText, wrapping round; null when none does.
     */
    public Integer findAction(String lowerText, int lastPos, String lastText) {
        Task task = editView.getTask();
        int count = task.getActionCount();
        int start = lowerText.equals(lastText) ? lastPos + 1 : 0;
        for (int i = 0; i < count; i++) {
            int pos = (start + i) % count;
            if (task.getAction(pos).getDescription(activity.getResources()).toLowerCase().contains(lowerText))
                return pos;
        }
        return null;
    }

    // Favourites and the action library are not kept in this app, so no action is offered to them.
    public Object getFavouriteCandidate(ActionAdapter adapter) {
        return null;
    }

    public Object getLibraryCandidate(ActionAdapter adapter) {
        return null;
    }

    public void addToFavourites(ActionMode mode, ActionAdapter adapter) {
        mode.finish();
    }

    public void addToLibrary(ActionMode mode, ActionAdapter adapter) {
        mode.finish();
    }

    // blocks until the user closes the dialog; closing it without OK gives an empty name
    public Single<String> askTaskName() {
        return Dialogs.dialogEnterText(activity, ResourceStrings.getString(activity, R.string.dt_task_name), "")
                .onErrorReturnItem("");
    }

    /**
     * A new task of the selected actions needs a name no task has, and its blocks must close
     * as they would in the task they come from.
     */
    public NameCheckResult checkTaskName(List<Integer> selected, String name) {
        if (editView.getData().hasTaskNamed(name))
            return new NameCheckResult(R.string.macroedit_err_nameexists);
        Task part = selectedPart(selected);
        if (!part.isBlockBalanced())
            return new NameCheckResult(R.string.f_headless_else);
        if (!part.addMissingBlockEnds(false))
            return new NameCheckResult(R.string.f_block_overlap);
        return new NameCheckResult(0);
    }

    private Task selectedPart(List<Integer> selected) {
        Task part = ProjectLookup.createTask(editView.getProjectId());
        for (int index : selected)
            part.addAction(editView.getTask().getAction(index).copy());
        return part;
    }

    /**
     * Stores the selected actions as a new task under name, and gives the action that performs
     * it.
     */
    public TaskAction createActionForTask(String name) {
        Task created = selectedPart(editView.getSelectedActionIndices());
        created.setName(name);
        editView.getData().mergeTask(created);
        TaskAction perform = new TaskAction(CODE_PERFORM_TASK);
        perform.setTextArg(0, name);
        return perform;
    }

    // on the main thread, like every other change to the list the editor shows
    public void removeActions(List<Integer> selected) {
        runOnUi(() -> {
            Task task = editView.getTask();
            for (int i = selected.size() - 1; i >= 0; i--)
                task.removeAction(selected.get(i));
            editView.actionAdapter.notifyDataSetChanged();
        });
    }
}
