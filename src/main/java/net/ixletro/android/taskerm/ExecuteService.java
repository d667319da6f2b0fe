package net.ixletro.android.taskerm;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import com.fenvolia.taskerm.action.ActionRegistry;
import com.fenvolia.taskerm.profile.ProfileVariable;
import com.fenvolia.taskerm.util.BundleUtil;
import com.fenvolia.taskerm.util.PermissionGranted;
import com.fenvolia.taskerm.util.PermissionResult;
import com.fenvolia.taskerm.util.ResultFactory;

import io.reactivex.Completable;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs tasks. startTask hands the task over with its run settings; the service takes it in
 * onStartCommand and runs its actions on the io scheduler, one task after another in the order
 * they were taken in.
 */
public class ExecuteService extends Service {
    // step mode (the editor's step button): only the action at the start index runs
    private static final int FLAG_STEP = 0x10;

    private static final int CODE_IF = 37;
    private static final int CODE_END_IF = 38;
    private static final int CODE_FOR = 39;
    private static final int CODE_END_FOR = 40;
    private static final int CODE_ELSE = 43;
    private static final int CODE_SHOW_SCENE = 47;
    private static final int CODE_HIDE_SCENE = 48;
    private static final int CODE_DESTROY_SCENE = 49;
    private static final int CODE_CREATE_SCENE = 69;
    private static final int CODE_PERFORM_TASK = 130;

    private static class Run {
        final Task task;
        final int flags;
        final int start;
        final Bundle extras;

        Run(final Task task, final int flags, final int start, final Bundle extras) {
            this.task = task;
            this.flags = flags;
            this.start = start;
            this.extras = extras;
        }
    }

    // runs handed over and not yet taken in, by the id their intent carries
    private static final Map<Integer, Run> handedOver = new ConcurrentHashMap<>();
    private static final AtomicInteger lastId = new AtomicInteger();

    // the runs taken in so far, chained; completes when the last one has ended
    Completable runs = Completable.complete();

    /**
     * currentAction is the index to start at, -1 for the first action. extras hold the run's
     * local variables ("%name" -> value).
     */
    public static void startTask(final Context c, final Task task, final int flags, final int profileId, final int parentId,
                                 final int currentAction, final int projectId, final String sceneName,
                                 final List<String> varList, final String scope, final Bundle extras) {
        final int id = lastId.incrementAndGet();
        // a copy, as an intent's extras would be: the caller may change its bundle before the run
        handedOver.put(id, new Run(task, flags, currentAction, extras == null ? null : new Bundle(extras)));
        c.startService(new Intent(c, ExecuteService.class).putExtra("run", id));
    }

    public static void runTask(final Context c, final Task task) {
        startTask(c, task, 0, -1, -1, -1, -1, null, null, null, null);
    }

    /**
     * The actions run as one anonymous task.
     */
    public static void startActions(final Context c, final TaskAction[] actions, final int priority, final boolean fromScene,
                                    final List<String> varList, final String scope, final Bundle extras, final String sceneName) {
        final Task task = new Task(-1);
        task.setPriority(priority);
        for (final TaskAction a : actions)
            task.addAction(a);
        startTask(c, task, 0, -1, -1, -1, -1, sceneName, varList, scope, extras);
    }

    // what a run carries out: the blocks, Perform Task and the scene actions here, the other actions
    // through ActionRegistry
    public static boolean canRun(final int code) {
        switch (code) {
            case CODE_IF:
            case CODE_END_IF:
            case CODE_FOR:
            case CODE_END_FOR:
            case CODE_ELSE:
            case CODE_PERFORM_TASK:
            case CODE_SHOW_SCENE:
            case CODE_HIDE_SCENE:
            case CODE_DESTROY_SCENE:
            case CODE_CREATE_SCENE:
                return true;
        }
        return ActionRegistry.get(code) != null;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        final Run run = handedOver.remove(intent.getIntExtra("run", 0));
        if (run != null) {
            final Completable next = runs.onErrorComplete()
                    .andThen(Completable.fromAction(() -> runActions(run.task, run.flags, run.start, run.extras)).subscribeOn(Schedulers.io()))
                    .cache();
            runs = next;
            next.subscribe(() -> stopSelf(startId), e -> Log.e("E", "run: " + run.task.getDisplayName(), e));
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    public void reportError(final int resId, final Object... args) {
        Log.e("E", BundleUtil.getString(resId, this, args));
    }

    /**
     * Runs the task from start until it is done, or only that one action in step mode. An
     * action that fails stops the task unless it continues on error; the failed action stays the
     * current one.
     */
    void runActions(final Task task, final int flags, final int start, final Bundle extras) {
        // a run starts from the task's declared variables and the values passed in for it; a
        // step past the first action goes on with what the steps before it left
        final Bundle locals = task.getLocalVariables();
        if ((flags & FLAG_STEP) == 0 || start <= 0) {
            locals.clear();
            if (task.getTaskVariables() != null) {
                for (final ProfileVariable pv : task.getTaskVariables())
                    locals.putString(pv.getName(), pv.getValue());
            }
        }
        if (extras != null)
            locals.putAll(extras);
        task.clearDone();
        task.clearExitStatuses();
        task.setStartTime(System.currentTimeMillis());
        task.setCurrentAction(Math.max(start, 0));
        task.setRunning(true);
        // for a running loop: the index of its next item, by the index of its For
        final Map<Integer, Integer> loops = new HashMap<>();
        while (!task.isDone()) {
            runCurrent(task, loops);
            if ((flags & FLAG_STEP) != 0)
                break;
        }
        task.setRunning(false);
    }

    private void runCurrent(final Task task, final Map<Integer, Integer> loops) {
        final int index = task.getCurrentIndex();
        final TaskAction a = task.getCurrentAction();
        final int code = a.getCode();

        if (!a.isEnabled()) {
            a.setExitStatus(TaskAction.ExitStatus.Disabled);
            task.advanceAction();
            return;
        }

        // the ends of blocks have no condition of their own
        final boolean isEnd = code == CODE_END_IF || code == CODE_END_FOR || code == CODE_ELSE;
        final boolean matches = isEnd || a.matchesCondition(this, true, null, task.getLocalVariables(), task.getDisplayName() + ": A" + (index + 1));

        switch (code) {
            case CODE_IF:
                if (matches) {
                    a.setExitStatus(TaskAction.ExitStatus.OK);
                    task.advanceAction();
                } else {
                    a.setExitStatus(TaskAction.ExitStatus.IfFail);
                    jumpTo(task, findMatching(task, index, 1, CODE_IF, CODE_END_IF, CODE_ELSE) + 1);
                }
                return;
            case CODE_ELSE:
                // reached at the end of the If branch
                a.setExitStatus(TaskAction.ExitStatus.OK);
                jumpTo(task, findMatching(task, index, 1, CODE_IF, CODE_END_IF, CODE_END_IF) + 1);
                return;
            case CODE_FOR: {
                final String items = VarUtil.replaceVariables(this, a.getTextArg(1).getValue(), task.getLocalVariables());
                final String[] values = TextUtils.isEmpty(items) ? new String[0] : items.split(",");
                final Integer next = loops.get(index);
                final int pos = next == null ? 0 : next;
                if (matches && pos < values.length) {
                    task.setVariable(a.getTextArg(0).getValue(), values[pos]);
                    loops.put(index, pos + 1);
                    a.setExitStatus(TaskAction.ExitStatus.OK);
                    task.advanceAction();
                } else {
                    loops.remove(index);
                    a.setExitStatus(matches ? TaskAction.ExitStatus.OK : TaskAction.ExitStatus.IfFail);
                    jumpTo(task, findMatching(task, index, 1, CODE_FOR, CODE_END_FOR, CODE_END_FOR) + 1);
                }
                return;
            }
            case CODE_END_FOR: {
                a.setExitStatus(TaskAction.ExitStatus.OK);
                final int loopStart = findMatching(task, index, -1, CODE_END_FOR, CODE_FOR, CODE_FOR);
                if (loopStart >= 0 && task.getAction(loopStart).isEnabled())
                    jumpTo(task, loopStart);
                else
                    task.advanceAction();
                return;
            }
            case CODE_END_IF:
                a.setExitStatus(TaskAction.ExitStatus.OK);
                task.advanceAction();
                return;
        }

        if (!matches) {
            a.setExitStatus(TaskAction.ExitStatus.IfFail);
            task.advanceAction();
            return;
        }

        // %err tells of the last action that ran
        task.setErrorVar(0);
        PermissionResult result;
        try {
            result = code == CODE_PERFORM_TASK ? performTask(task, a) : ActionRegistry.execute(this, task, a, task.getLocalVariables());
            if (result == null)
                result = runSceneAction(task, a);
            if (result == null)
                result = ResultFactory.error("no action runner for code " + code);
        } catch (Exception e) {
            Log.e("E", task.getDisplayName() + ": A" + (index + 1), e);
            result = ResultFactory.error(e.toString());
        }

        if (result.isSuccess()) {
            a.setExitStatus(TaskAction.ExitStatus.OK);
        } else {
            task.failAction(a, result.getError());
            if (!a.isContinueOnError()) {
                task.setDone(true);
                return;
            }
            a.setExitStatus(TaskAction.ExitStatus.ErrIgnore);
        }
        task.advanceAction();
    }

    /**
     * Runs the named stored task to its end, its parameters as its %par1 and %par2; with Stop
     * ticked the calling task ends after it.
     */
    private PermissionResult performTask(final Task task, final TaskAction a) {
        final Bundle locals = task.getLocalVariables();
        final String name = VarUtil.replaceVariables(this, a.getTextArg(0).getValue(), locals);
        final Task called = ProjectLookup.getStore(this).getTaskByName(name);
        if (called == null)
            return ResultFactory.error("unknown task " + name);
        final Bundle params = new Bundle();
        for (int i = 1; i <= 2; i++) {
            final String par = a.getTextArg(i + 1).getValue();
            if (!TextUtils.isEmpty(par))
                params.putString("%par" + i, VarUtil.replaceVariables(this, par, locals));
        }
        runActions(called, 0, -1, params);
        if (a.getBoolArg(5).isTrue())
            task.finish();
        return new PermissionGranted();
    }

    /**
     * The scene actions, through SceneManager; null for another code. Show and Create make the
     * stored scene ready first, with a copy of the task's variables as the scene's.
     */
    private PermissionResult runSceneAction(final Task task, final TaskAction a) {
        final Bundle vars = task.getLocalVariables();
        final String name = VarUtil.replaceVariables(this, a.getTextArg(0).getValue(), vars);
        switch (a.getCode()) {
            case CODE_SHOW_SCENE:
            case CODE_CREATE_SCENE: {
                final Scene scene = ProjectLookup.getStore(this).getScene(name);
                if (scene == null || !SceneManager.createSceneIfAbsent(this, scene, new Bundle(vars)))
                    return ResultFactory.error("unknown scene " + name);
                if (a.getCode() == CODE_CREATE_SCENE)
                    return new PermissionGranted();
                final Scene.OverlayType type = Scene.OverlayType.values()[a.getIntArg(1).resolveValue(this, vars)];
                // 0 to 200 across, 100 centred
                final int h = a.getIntArg(2).resolveValue(this, vars);
                final int v = a.getIntArg(3).resolveValue(this, vars);
                if (Scene.needsOverlayPermission(type))
                    SceneManager.startShowOverlayScene(this, name, type, h, v, task.getId(), false, false, false, false);
                else
                    SceneManager.launchSceneActivity(this, Intent.FLAG_ACTIVITY_NEW_TASK, name, type, h, v,
                            Scene.SceneExitAnimation.values()[a.getIntArg(4).resolveValue(this, vars)], false, task);
                return new PermissionGranted();
            }
            case CODE_HIDE_SCENE:
                return SceneManager.hideScene(this, name, null, "task") ? new PermissionGranted() : ResultFactory.error("can't hide scene " + name);
            case CODE_DESTROY_SCENE:
                return SceneManager.destroyScene(this, name, true) ? new PermissionGranted() : ResultFactory.error("unknown scene " + name);
        }
        return null;
    }

    /**
     * Walks from index by step (1 forwards, -1 back) to the action with code match or alt at the
     * same depth, counting blocks opened on the way by code same. Past the end: the action count
     * or -1.
     */
    private static int findMatching(final Task task, final int index, final int step, final int same, final int match, final int alt) {
        int depth = 0;
        int i = index + step;
        for (; i >= 0 && i < task.getActionCount(); i += step) {
            final int code = task.getAction(i).getCode();
            if (code == same)
                depth++;
            else if (depth == 0 && (code == match || code == alt))
                return i;
            else if (code == match)
                depth--;
        }
        return i;
    }

    private static void jumpTo(final Task task, final int index) {
        if (index < task.getActionCount())
            task.setCurrentAction(index);
        else
            task.finish();
    }
}
