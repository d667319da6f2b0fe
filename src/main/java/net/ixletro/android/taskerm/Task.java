/*
 * Keeps an ordered list of TaskAction steps together with the task's settings (priority, repeat
 * type, timer, icon, label, conditions, task variables). It converts to and from ActionBundle;
 * toPacked leaves out default values and the bundle constructor restores them. While the task
 * runs, it keeps a current-action index and bit flags, and setDone completes a CompletableDeferred
 * that others can wait on. Editing helpers move, search, describe and balance the actions by their
 * numeric codes: 37 opens a block closed by 38, and 39 opens one closed by 40. The static
 * launchTask finds a task by name or ID and opens the main UI for it.
 */
package net.ixletro.android.taskerm;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;

import com.fenvolia.taskerm.description.DescriptionStyle;
import com.fenvolia.taskerm.util.BundleUtil;
import com.fenvolia.taskerm.util.Clipboard;
import com.fenvolia.taskerm.util.PermissionGranted;
import com.fenvolia.taskerm.util.PermissionResult;
import com.fenvolia.taskerm.util.ResultFactory;

import common.ValuePair;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kotlinx.coroutines.CompletableDeferred;
import kotlinx.coroutines.CompletableDeferredKt;

// a Task has a name (or numerical ID only) and a list of Actions
public class Task extends BaseItem implements ParamOwner {

	// flags
	private static final int FLAG_ENABLE_OUTPUT =  0x08;
	/**
	 * Each flag is a separate single bit of the flags field, so setFlag can set or clear any one
	 * of them without touching the others; FLAG_EXIT_NEXT is written only through setDone.
	 */
	private static final int FLAG_AWAITING_PERMISSION = 0x10;
	private static final int FLAG_EXIT_NEXT = 0x2;
	private static final int FLAG_PAUSED = 0x40;
	private static final int FLAG_RUNNING = 0x20;
	private static final int FLAG_ENTERED = 0x4;
	private static final int FLAG_DONE = 0x80;

	/**
	 * Five entries, listed in the same order as the five SortOrder constants; getSortLabels
	 * resolves them to strings in this order.
	 */
	private static final int[] SORT_LABEL_IDS = new int[] {
		R.string.ml_sort_age_newest_first,
		R.string.ml_sort_age_oldest_first,
		R.string.ml_alpha_sort,
		R.string.ml_user_sort,
		R.string.ml_user_sort_newest_first,
	};

	// states of tasks as they progress from rejection or execution through finish
	public enum RunState {
		/**
		 * Each constant carries a string resource id, and getLabel turns that id into text through
		 * BundleUtil.
		 */
		RejBad(R.string.dc_task_rejected_bad),
		RejCopy(R.string.dc_task_rejected_copy),
		RejMaxQ(R.string.dc_task_rejected_max_q),
		RejOff(R.string.dc_task_rejected_off),
		Running(R.string.dc_task_running),
		ExitErr(R.string.dc_task_exit_err),
		ExitOK(R.string.dc_task_exit_ok),
		ExitRep(R.string.dc_task_exit_rep),
		ExitKill(R.string.dc_task_exit_kill),
		;

		private int resId;

		public int getResId() {
			return resId;
		}

		public String getLabel(final Context c) {
			return BundleUtil.getString(getResId(), c);
		}

		RunState(final int id) {
			resId = id;
		}
	}

	public static int counter = 0;

	/**
	 * Carries the value that setDone sends through stateChannel, which is the negation of the
	 * exitNext argument.
	 */
	public static class StateEvent {
		public boolean value;
		public StateEvent(final boolean v) {
			value = v;
		}
	}

	/**
	 * Created uncompleted in both constructors and completed by setDone; a CompletableDeferred
	 * completes only once, so waiters see the value from the first setDone call.
	 */
	private final CompletableDeferred<StateEvent> stateChannel;

	/**
	 * Orders tasks by descending priority: priorities 7 and 5 compare as -1, so the task with 7
	 * sorts first; equal priorities return 0.
	 */
	public static class PriorityComparator implements Comparator {
		@Override
		public int compare (Object o1, Object o2) {
			return compareByPriority((Task)o1, (Task) o2 );
		}
		public int compareByPriority(final Task t1, final Task t2) {
			final int p1 = t1.getPriority();
			final int p2 = t2.getPriority();

			if (p1 > p2)
				return -1;

			if (p1 < p2)
				return 1;

			return 0;
		}
	}

	public enum SortOrder {AgeNewestFirst, AgeOldestFirst, Alpha, User, UserReverse}

	private int taskId;
	private String label;
	private TaskTimer timer;
	private TaskIcon icon;
	private int priority;
	private int currentAction;
	private String remoteId;
	private boolean stayAwake;
	private long startTime;
	private long lastTrigger;
	private Boolean showInNotification;
	/**
	 * -1 means no saved index, which is what hasSavedIndex tests.
	 */
	private int savedIndex = -1;
	/**
	 * -1 means no override, so resolveSlot asks the store for the slot instead.
	 */
	private int overrideId = -1;
	/**
	 * Value 1 turns on handle mode: the bundle constructor then reads timeout, default and back,
	 * and buildActionList uses them.
	 */
	private int handleMode;
	private int timeout;
	private int defaultAction;
	private String backTarget;

	private int repeatType;
	List<TaskAction> actions = new ArrayList<>();
	/**
	 * Stays null until ensureOutput first needs a buffer, so getOutput returns null if nothing was
	 * ever appended.
	 */
	private StringBuilder output = null;
	private int flags = 0;  // a place to set arbitraty flags

	/**
	 * Updated only by setRunning and read by getTimeSinceStateChange.
	 */
	private long stateChangeTime = 0;

	private ConditionSet conditions = null;

	/**
	 * Null stands for an empty set; removePendingId puts it back to null when the last ID goes, so
	 * hasPendingIds only has to test for null.
	 */
	private Set<Integer> pendingIds = null;
	private Object lock = new Object();

	/**
	 * Integer.MIN_VALUE marks that no result code has been set.
	 */
	private int resultCode = Integer.MIN_VALUE;
	private int resultIndex = -1;
	private String pendingMessage = null;

	/**
	 * Priority 5 and handle mode 0 match the defaults that toPacked leaves out of the bundle.
	 */
	public Task(final int id) {

		this.taskId = id;
		this.priority = 5;
		this.handleMode = 0;
		this.label = null;
		this.timer = null;
		this.remoteId = null;
		this.stayAwake = false;
		this.startTime = 0;
		this.icon = new TaskIcon();
		this.conditions = null;
		currentAction = 0;

		stateChannel = CompletableDeferredKt.CompletableDeferred(null);
	}

	/**
	 * Reads the keys that toPacked writes and falls back to the same defaults when a key is
	 * missing (priority 5, repeat type 0, empty icon, no timer). stateChannel is created first so
	 * the task can be completed even if a later step fails.
	 */
	public Task(final ActionBundle bundle) {
		int actionIndex = 0;

		stateChannel = CompletableDeferredKt.CompletableDeferred(null);

		unpackBase(bundle);
		bundle.checkVersion(getTypeName(), getVersion());

		this.startTime = 0;
		this.taskId = bundle.getRequiredInt("id");
		this.repeatType = bundle.getInt("rty", 0);
		this.priority = bundle.getInt("pri", 5);
		this.label = bundle.getString("lbl");
		this.stayAwake = bundle.getBoolean("stayawake", false);

		// The key is read only when present, so an absent key leaves showInNotification null, and
		// isShowInNotification treats null as true.
		if (bundle.containsKey("showinnot"))
			showInNotification = bundle.getBoolean("showinnot", true);

		if (bundle.containsKey("tmr"))
			timer = new TaskTimer(bundle.getBundle("tmr"));
		else
			timer = null;

		if (bundle.containsKey("rmid"))
			remoteId = bundle.getString("rmid");
		else
			remoteId = null;

		if (bundle.containsKey("icn")) {
			final ActionBundle iconBundle = bundle.getBundle("icn");
			icon = new TaskIcon(iconBundle);
		} else
			icon = new TaskIcon();

		handleMode = bundle.getInt("handle", 0);
		// These three keys are read only in handle mode; if missing, timeout defaults to 30 and
		// default to -1, which buildActionList treats as no default entry.
		if (handleMode == 1) {
			timeout = bundle.getInt("timeout", 30);
			defaultAction = bundle.getInt("default", -1);
			backTarget = bundle.getString("back");
		}

		// actions are packed under consecutive keys until the first missing one
		while (true) {
			// With keys act0, act1 and act3, the loop stops at the missing act2 and act3 is never
			// read.
			final String key = ActionBundle.indexedKey("act", actionIndex);
			if (!bundle.containsKey(key))
				break;

			final ActionBundle actionBundle = bundle.getBundle(key);
			// Unsupported actions and actions that fail to unpack are dropped, but actionIndex
			// still advances so the next key is read. The position in actions can therefore be
			// lower than the key index.
			try {
				final TaskAction action = new TaskAction(actionBundle);
				if (!action.isUnsupported())
					actions.add(action);
			} catch (ActionBundle.UnpackException e) {
				Log.w("Task", getDisplayName() + ": action " + actionIndex + ": code: " + TaskAction.readCode(actionBundle) + ": unpack failure: " + e.toString());
			} catch (ActionBundle.UnpackTypeException e) {
				Log.w("Task", getDisplayName() + ": action " + actionIndex + ": code: " + TaskAction.readCode(actionBundle) + ": unpack failure: " + e.toString());
			}
			actionIndex++;
		}

		// Conditions and task variables come from the same bundle after the actions.
		this.conditions = ConditionSet.unpack(bundle);
		setTaskVariables(com.fenvolia.taskerm.profile.ProfileVariables.unpack(bundle, "pv"));
	}

	/**
	 * Both flags stay null until set; their getters report null as false.
	 */
	private Boolean enabledFlag = null;
	private Boolean secondaryFlag = null;
	private int addedCount = 0;

	private VariableSet variables = null;
	private String outputTarget = null;

	/**
	 * Checks run in a fixed order: the UI must not already be active (unless bypassMain), the task
	 * must be found, it must not be locked, and any action spec must match. Only then is the main
	 * intent launched. Each failure is logged and returned as an error result; success returns
	 * PermissionGranted.
	 */
	public static PermissionResult launchTask(final Context c, final String caller, final String taskName, final String param, final Integer taskId, final boolean bypassMain, final boolean taskerUi) {

		if (Main.isActive() && !bypassMain) {
			final String err = caller + ": UI already active";
			Log.d("Task", err);
			return ResultFactory.error(err);
		}

		final TaskStoreView data = ProjectLookup.getStore(c);

		// if no ID and no valid task, can't do it
		if (taskId == null && !data.hasTaskNamed(taskName)) {
			final String msg = caller + ": unknown task " + taskName;
			Log.d("Task", msg);
			return ResultFactory.error(msg);
		}

		// Lookup by name wins when both the name and the ID would resolve.
		Task t = data.getTaskByName(taskName);
		if (t == null && taskId != null) {
			t = data.getTaskById(taskId);
		}

		// check valid
		if (t == null) {
			final String msg = caller + ": couldn't find task by name (" + taskName + ") or ID (" + taskId + ")";
			Log.d("Task", msg);
			return ResultFactory.error(msg);
		}

		// now have a task
		Intent i = new Intent("android.intent.action.MAIN");
		// Lock states are refreshed from the package manager only when a lock code exists;
		// otherwise isLocked is never consulted.
		if (UiLockDialogFragment.hasLockCode(c)) {
			data.updateLockStates(c.getPackageManager());
			if (t.isLocked()) {
				Log.d("Task", caller + ": task locked or implicit locked: " + taskName);
				return ResultFactory.error(caller + ": task locked: " + taskName);
			}
		}

		if (!TextUtils.isEmpty(param)) {
			// from -1 and upTo -1 make searchActions scan every action; a param of "3" gives index
			// 2, which goes into the intent as the string "2".
			final int pResult = t.searchActions(c.getResources(), param, -1, -1);
			if (pResult == -1) {
				Log.d("Task", caller + ": bad action spec: " + param);
				return ResultFactory.error(caller + ": bad action spec: " + param);
			} else {
				i.putExtra(Main.EXTRA_ACTION_INDEX, String.valueOf(pResult));
			}
		}

		if (taskerUi)
			i.putExtra(Main.EXTRA_TASKER_UI ,true);

		if (!Clipboard.launchIntent(c, i, Main.LAUNCH_MODE, t.getId()))
			return ResultFactory.error("Couldn't launch Main intent");

		return new PermissionGranted();
	}

	public static String getTaskTypeLabel(final Resources res, final int typeCode) {
		return ResourceStrings.getArray(res, R.array.task_type_labels)[typeCode];
	}

	public static File getTasksDir() {
		return new File(CollectionUtil.getDataDir(), "tasks");
	}

	/**
	 * getParameterName(2) returns "%par2".
	 */
	public static String getParameterName(final int parNum) {
		return "%par" + parNum;
	}

	public static String[] getSortLabels(final Resources r) {
		return ResourceStrings.getStrings(r, SORT_LABEL_IDS);
	}

	/**
	 * With output enabled the task's %caller variable is returned unchanged; otherwise e.g.
	 * varName "x" gives "x=MyTask", or "x=anon" for an unnamed task.
	 */
	public static String formatTaskRef(final Task t, final String varName) {
		return t.isOutputEnabled() ?
				t.getVariable("%caller") :
				varName + "=" + (t.hasName() ? t.getName() : "anon");
	}

	public static String getLastTask(final Context context, final TaskStoreView data) {
		// Reads the ID stored under lTsk in private prefs; -1 means none was stored. Each failure
		// path logs and falls through to return null.
		final int taskId = CollectionUtil.getPrivatePrefs(context).getInt("lTsk", -1);
		if (taskId == -1) {
			Log.d("Task", "no last task recorded");
		} else {
			if (data == null) {
				Log.e("Task", "getLastTask: data null");
			} else {
				if (!data.hasTaskId(taskId)) {
					Log.e("Task", "getLastTask: unknown task: " + taskId);
				} else {
					return data.getTaskName(taskId);
				}
			}
		}
		return null;
	}

	public VariableSet getVariables() {
		// Created on first access, so callers never get null.
		if (variables == null)
			variables = new VariableSet();
		return variables;
	}
	public int getSavedIndex() { return savedIndex; }
	public boolean hasSavedIndex() { return savedIndex != -1; }
	public void setSavedIndex(final int index) { savedIndex = index; }
	public boolean isHandleMode() { return handleMode == 1; }
	public boolean hasIcon() { return !getIcon().isEmpty(); }

	/**
	 * Replaces the task's actions with a single generated action, code 551, whose menu items list
	 * the old actions, and then leaves handle mode. The items must be built before clearActions,
	 * because the loops read the current actions.
	 */
	public void buildActionList(final TaskStoreView data) {

		final TaskAction menu = new TaskAction(551);
		MenuElement.GridStyle gridStyle = MenuElement.GridStyle.IconGrid;
		// The icon grid is kept only when every action's first argument is an app or a task; one
		// other action switches to the standard style. An empty task stays on the icon grid.
		for (final TaskAction ta : actions) {
			if (!(ActionSpecs.isAppArg(ta, 0) || ActionSpecs.isTaskArg(ta, 0))) {
				gridStyle = MenuElement.GridStyle.Standard;
				break;
			}
		}

		final List<MenuEntry> listItems = new ArrayList<>();
		for (final TaskAction ta : actions) {

			TaskIcon icon = null;
			String name = null;

			// App actions show the app icon. Task actions show the referenced task's name and its
			// icon if that icon is non-empty. Other actions show their action name. An action
			// label always replaces the name.
			final boolean isApp = ActionSpecs.isAppArg(ta, 0);
			final boolean isTask = !isApp && ActionSpecs.isTaskArg(ta, 0);

			if (isApp) {
				icon = ta.getAppArg(0).getIcon();
			} else if (isTask) {
				final String argTask = ta.getTextArg(0).getValue();
				name = argTask;
				final Task t = data.getTaskByName(argTask);
				if (t != null) {
					TaskIcon taskIcon = t.getIcon();
					if (!taskIcon.isEmpty())
						icon = taskIcon;
				}
			} else {
				name = ta.getActionName();
			}

			if (ta.hasLabel())
				name = ta.getLabel();

			listItems.add(new MenuEntry(name, icon, ta));
		}

		// defaultAction -1, or any index past the last item, marks no entry as default.
		if (defaultAction >= 0 && defaultAction < listItems.size())
			listItems.get(defaultAction).setDefault();

		// Caps the timeout at 600 before it is stored as argument 3; e.g. 900 becomes 600.
		if (timeout > 600)
			timeout = 600;

		// Argument slots of the generated action: 0 the task name or "", 1 the back target or "",
		// 2 the grid or list style, 3 the timeout, 4 set to true.
		menu.setTextArg(0, hasName() ? getName() : "");
		menu.setTextArg(2, gridStyle == MenuElement.GridStyle.IconGrid ? ListStyles.getGridStyle() : ListStyles.getListStyle());

		menu.setIntArg(3, timeout);
		menu.setTextArg(1, backTarget == null ? "": backTarget);
		menu.setBoolArg(4, true);

		menu.setMenuItems(listItems);

		// replace the task's actions with the single generated action
		clearActions();
		addAction(menu);

		// Resetting handle mode makes isHandleMode false once the list has been built.
		handleMode = 0;
	}
	public final List<TaskAction> getActions() { return actions; }
	public boolean hasTimer() { return getTimer() != null; }
	public TaskTimer getTimer() { return timer; }
	public void setTimer(final TaskTimer s) { timer = s; }
	@Override
	public TaskIcon getIcon() { return icon; }
	public void setIcon(final TaskIcon i) { icon = i; }
	public void setLabel(final String s) { label = s; }
	public String getLabelOrName() { return label != null ? label : getName(); }

	public void addAction(final TaskAction b) {
		actions.add(b);
	}

	public void insertAction(final TaskAction b, final int index) {
		// An out-of-range index makes add throw; the exception is logged and the action is not
		// inserted.
		try { actions.add(index, b); }
		catch (Exception e) {
			Log.e("Task", "Can't insert action", e);
		}
	}
	/**
	 * An index at or past the end returns null; a negative index still goes to the list and
	 * throws.
	 */
	public TaskAction getAction(final int index) { return actions.size() <= index ? null : actions.get(index); }
	/**
	 * Returns true only when an existing slot was replaced; a negative or too-large index is
	 * logged and nothing changes.
	 */
	public boolean setAction(final int index, final TaskAction b) {
		if (index < 0) {
			Log.w("Task", "setting negative action index " + index + " in task, acode: " + b.getCode());
		} else if (index < actions.size()) {
			actions.set(index, b);
			return true;
		} else
			Log.w("Task", "setting action index " + index + ", only " + actions.size() + " in task, acode: " + b.getCode());
		return false;
	}
	public int getActionCount() { return actions.size(); }

	@Override
	public String describe(final Context c, final ProjectLookup lookup, final DescriptionStyle description) {
		return lookup.describeTask(c, this, c.getResources(), description);
	}

	/**
	 * 9999 works as "all actions" unless a task has more than that.
	 */
	public String getDescription(final Resources res) { return buildDescription(res, 9999, false); }

	/**
	 * Output starts with a newline, then each action as "A<n>: description" indented by block
	 * depth. Codes 38, 40 and 43 step back before printing, and 37, 39 and 43 step in after, so a
	 * 43 lines up with its opener. For actions 37, X, 38: 37 is at level 0, X at 1, and 38 back at
	 * 0. The level is clamped to 0..10 after each action.
	 */
	public String buildDescription(final Resources res, final int maxLen, final boolean bPrefixWithAnno) {
		final StringBuilder sbRet = new StringBuilder("\n");
		int indentLevel = 0;

		final int actionCount = getActionCount();
		final int doToIndex = Math.min(maxLen, actionCount);

		for (int vi = 0; vi < doToIndex; vi++) {
			try {
				final TaskAction ta = getAction(vi);
				if (ta != null) {
					final int aCode = ta.getCode();

					// block ends and else step back one level
					switch (aCode) {
						case 38:
						case 40:
						case 43:
							indentLevel--;
								break;
					}

					final StringBuilder leadSpaces = com.fenvolia.taskerm.util.StringUtils.repeat("    ", indentLevel - 1);

					if (ta.hasLabel()) {
						final String label = ta.getLabel().replaceAll("\n", "\n" + leadSpaces);
						sbRet.append(leadSpaces).append("<").append(label).append(">\n");
					}

					// The last argument is the number of digits of the action number minus one: 0
					// for A9 and 1 for A10.
					sbRet.append(leadSpaces).append("A").append(vi + 1).append(": ").append(ta.buildDescription(res, bPrefixWithAnno, indentLevel, Integer.toString(vi+1).length() - 1));
					if (ta.hasCondition()) {
						// A condition on any action other than 37 goes on its own indented line,
						// prefixed with the name of action 37; a 37 gets its condition on the same
						// line.
						if (!(aCode == 37)) {
							sbRet.append("\n").append("    ").append(leadSpaces).append(ActionSpecs.getName(37)).append(" ");
						}
						sbRet.append(" [ ").append(ta.getCondition().getDescription(res)).append(" ]");
					}
					sbRet.append("\n\n");

					if (aCode == 37 || aCode == 43 || aCode == 39) {
						indentLevel++;
					}
					indentLevel = Math.min(10, Math.max(0, indentLevel));
				}
			} catch (Exception e) {
				sbRet.append("error getting description");
				Log.e("Task", "getString", e);
			}
		}

		// When maxLen is below the action count, a trailing "..." shows that actions were left
		// out.
		if (doToIndex < getActionCount())
			sbRet.append("    ").append("...");

		return sbRet.toString();
	}

	public void clearActions() { actions.clear(); }

	public int getId() { return taskId; }
	public int resolveSlot(final TaskStoreView data) {
		// The override ID, when set (not -1), takes precedence over the store's slot for this
		// task's ID.
		return overrideId != -1 ? overrideId : data.getTaskSlot(getId());
	}
	public void setId(final int n) { taskId = n; }
	public TaskAction removeAction(final int index) {
		return actions.remove(index);
	}

	public int getPriority() { return priority; }
	public void setPriority(final int p) { priority = p; }

	public int getRepeatType() { return repeatType; }
	public void setRepeatType(final int t) { repeatType = t; }

	@Override
	public ActionBundle toPacked(final int minorVersion) {
		final ActionBundle bundle = new ActionBundle(getTypeName(), 1);
		packBase(bundle, minorVersion);

		bundle.putInt("id", taskId);
		if (priority != 5) bundle.putInt("pri", priority);
		if (repeatType != 0) bundle.putInt("rty", repeatType);
		if (label != null) bundle.putString("lbl", label);
		if (timer != null) bundle.putBundle("tmr", timer.toPacked(0));
		if (!TextUtils.isEmpty(remoteId)) bundle.putString("rmid", remoteId);
		if (!icon.isEmpty()) bundle.putBundle("icn", icon.toBundle(0));
		if (stayAwake) bundle.putBoolean("stayawake", stayAwake);

		// Only an explicit false is written. True and null both pack as absent, unpack as null,
		// and read back as true.
		if (showInNotification != null && !showInNotification) {
			bundle.putBoolean("showinnot", showInNotification);
		}

		bundle.putList("act", actions, minorVersion);
		ConditionSet.pack(bundle, conditions, minorVersion);

		final com.fenvolia.taskerm.profile.ProfileVariables taskVars = getTaskVariables();
		if (taskVars != null)
			taskVars.pack(bundle, minorVersion, "pv");

		return bundle;
	}

	public int getNextActionCode() {
		// Returns -1 at or past the last action; with 3 actions and current index 2, it returns
		// -1.
		return getCurrentIndex() < actions.size() - 1 ? getAction(getCurrentIndex() + 1).getCode() : -1;
	}
	public int getPrevActionCode() {
		return getCurrentIndex() > 0 ? getAction(getCurrentIndex() - 1).getCode() : -1;
	}

	public TaskAction getCurrentAction() {
		// A negative index is logged and gives null; an index past the end gives null without a
		// log.
		if (currentAction < 0)
			Log.w("Task", "getCurrentAction: negative: " + currentAction);
		else if (currentAction < actions.size())
			return actions.get(currentAction);
		return null;
	}

	public void setCurrentAction(final int index) {
		// An out-of-range index marks the task done (exit-next off), but the index is still
		// stored.
		if (index < 0 || index >= getActionCount()) {
			Log.w("Task", "setCurrentAction: negative current action");
			setDone(false);
		}
		currentAction = index;
	}

	public int getCurrentIndex() {
		return currentAction;
	}

	public long getTimeSinceStateChange() {
		return System.currentTimeMillis() - stateChangeTime;
	}

	public boolean isRunning() { return (getFlags() & FLAG_RUNNING) > 0; }
	public void setRunning(final boolean running) {
		// Only the running flag records the time of change; pausing does not touch
		// stateChangeTime.
		setFlag(FLAG_RUNNING, running);
		stateChangeTime = System.currentTimeMillis();
	}

	public boolean isPaused() { return (getFlags() & FLAG_PAUSED) > 0; }
	public void setPaused(final boolean paused) {
		setFlag(FLAG_PAUSED, paused);
	}

	public void clearDone() { setFlag(FLAG_DONE, false); }
	public void enableEntered() { enableFlag(FLAG_ENTERED); }
	public void enableOutput() { enableFlag(FLAG_ENABLE_OUTPUT); }
	public void enableAwaitingPermission() { enableFlag(FLAG_AWAITING_PERMISSION); }
	public boolean isOutputEnabled() { return (getFlags() & FLAG_ENABLE_OUTPUT) > 0; }
	public boolean isAwaitingPermission() { return (getFlags() & FLAG_AWAITING_PERMISSION) > 0; }
	public boolean isDone() { return (getFlags() & FLAG_DONE) > 0; }


	public void finish() { setDone(false); }
	/**
	 * Sets the done flag and the exit-next bit, then completes stateChannel with !exitNext.
	 * clearDone later clears only the flag, and the deferred stays completed.
	 */
	public void setDone(final boolean exitNext) {
		setFlag(FLAG_DONE, true);
		setFlag(FLAG_EXIT_NEXT, exitNext);
		stateChannel.complete(new StateEvent(!exitNext));
	}

	public void setFlag(final int flag, final boolean value) {
		if (value)
			flags |= flag;
		else
			flags &= ~flag;
	}
	public int getFlags() { return flags; }
	public void disableFlag(final int flag) { setFlag(flag, false); }
	public void enableFlag(final int flag) { setFlag(flag, true); }
	/**
	 * True if any bit of the mask is set; a mask of 0x30 is true when either the running or the
	 * awaiting-permission bit is set.
	 */
	public boolean hasFlag(final int flag) { return (flag & flags) > 0; }

	private com.fenvolia.taskerm.util.Callback<TaskAction> actionCallback;
	public com.fenvolia.taskerm.util.Callback<TaskAction> getActionCallback() { return actionCallback;	}

	/**
	 * Does nothing while no callback is set.
	 */
	private void notifyActionCallback(final TaskAction action) {
		final com.fenvolia.taskerm.util.Callback<TaskAction> callback = getActionCallback();
		if (callback != null)
			callback.call(action);
	}

	/**
	 * Moving past the last action marks the task done before the callback runs. With 3 actions at
	 * index 2, the index becomes 3 and the callback receives null from getCurrentAction.
	 */
	public void advanceAction() {
		currentAction++;
		if (currentAction >= actions.size())
			setDone(false);
		notifyActionCallback(getCurrentAction());
	}

	public void rewindAction() {
		// No lower bound: going below 0 makes getCurrentAction log and return null.
		currentAction--;
	}

	public long getStartTime() {
		return startTime;
	}
	public void setStartTime(final long startTime) { this.startTime = startTime; }

	public long getLastTrigger() { return lastTrigger; }
	public void setLastTrigger(final long lt) { lastTrigger = lt; }

	public int getElapsedSeconds() {
		// 0 while startTime is unset; otherwise whole seconds, truncated, e.g. 2999 ms gives 2.
		return startTime == 0 ? 0 : (int)( (System.currentTimeMillis() - startTime) / 1000 );
	}

	public boolean isStayAwake() { return stayAwake; }
	public void setStayAwake(final boolean stayAwake) { this.stayAwake = stayAwake; }

	public boolean isShowInNotification() {
		return showInNotification == null ? true : showInNotification;
	}
	public void setShowInNotification(final boolean show) { showInNotification = show; }

	public Task copy() {
		// Copies through a pack/unpack round trip, so the copy holds only what toPacked writes.
		// savedIndex and overrideId are copied explicitly. Flags, the current action index,
		// pending IDs and output start at their defaults in the copy.
		final Task copy = new Task(this.toPacked(0));
		copy.setSavedIndex(getSavedIndex());
		copy.setOverrideId(getOverrideId());
		return copy;
	}

	public void updateProfileTaskIds() {
		// Points every task variable's owner at the current ID; if the ID changes through setId,
		// this must be called again or the owners keep the old ID.
		final com.fenvolia.taskerm.profile.ProfileVariables taskVars = getTaskVariables();
		if (taskVars != null) {
			final int id = getId();
			for (final com.fenvolia.taskerm.profile.ProfileVariable tv : taskVars)
				tv.setOwner(new com.fenvolia.taskerm.profile.TaskReference(id));
		}
	}

	public String getDisplayName() {
		return hasName() ? getName() : String.valueOf(getId());
	}

	public String getSettingsSummary(final Resources res, final boolean prefixWithAnno) {
		final StringBuilder sbRet = new StringBuilder();

		// prefixWithAnno forces both parts; otherwise the repeat part appears only for a non-zero
		// repeat type and the stay-awake part only when it is on. The repeat type indexes the
		// resource array.
		if (prefixWithAnno || getRepeatType() != 0) {
			if (sbRet.length() > 0)
				sbRet.append(", ");
			sbRet.append(res.getString(R.string.word_settings));
			sbRet.append(": ");
			final String [] taskRepeatOpts = ResourceStrings.getArray(res, R.array.macroedit_repeat_type_select);
			sbRet.append(taskRepeatOpts[getRepeatType()]);
		}

		if (prefixWithAnno || isStayAwake()) {
			if (sbRet.length() > 0)
				sbRet.append(", ");
			sbRet.append(res.getString(R.string.task_stay_awake));
		}

		com.fenvolia.taskerm.profile.ProfileVariables.appendSummary(sbRet, this);

		return sbRet.toString();
	}

	/**
	 * Moves actions [firstToMove, upToNotIncluding) so that they start at dest. For [a,b,c,d,e]
	 * with range 1..3 and dest 4: removing b and c leaves [a,d,e], dest becomes 4-(2-1)=3, and
	 * inserting c then b at 3 gives [a,d,e,b,c].
	 */
	public void moveActionRange(final int firstToMove, final int upToNotIncluding, final int dest) {
		final List<TaskAction> extracted = new ArrayList<>();

		final int moveCount = upToNotIncluding - firstToMove;

		// rip out
		int remaining = moveCount;
		while (remaining-- > 0)
			extracted.add(removeAction(firstToMove));

		// dest adjust
		int adjusted = dest;
		if (dest > firstToMove)
			adjusted -= moveCount - 1;

		// re-insert
		for (int i = extracted.size() - 1; i >= 0; i--) {
			actions.add(adjusted, extracted.get(i));
		}
	}

	public void moveAction(final int src, final int dest) {
		// Both indexes are checked against the size before removal, so dest equal to the last
		// index is still valid afterwards and appends: moving 0 to 2 in [a,b,c] gives [b,c,a].
		if (src > actions.size() - 1) {
			Log.w("Task", "moveAction: x too large (" + src + ")");
		} else if (dest > actions.size() - 1) {
			Log.w("Task", "moveAction: y too large (" + dest + ")");
		} else {
			if (src == dest)
				return;

			insertAction(removeAction(src), dest);
		}
	}

	public void prepareExport(final Context c, final boolean restrictLevels,
							  final Set<String> usedProjects,
							  final boolean neededByDefault,
							  final boolean removeLocal,
							  final boolean nameCaller) {
		// Same as the full overload with removeRemoteKeys set to true.
		prepareExport(c, restrictLevels, usedProjects, neededByDefault, removeLocal, nameCaller, true);
	}

	public void prepareExport(final Context c, final boolean restrictLevels,
							  final Set<String> usedProjects,
							  final boolean neededByDefault,
							  final boolean removeLocal,
							  final boolean nameCaller,
							  final boolean removeRemoteKeys) {
		// Every action collects its variables first; task variables are prepared only when
		// neededByDefault is true.
		for (final TaskAction action: getActions())
			action.collectVariables(
					restrictLevels,
					usedProjects,
					neededByDefault,
					removeLocal,
					nameCaller,
					removeRemoteKeys);

		if (!neededByDefault)
			return;

		final com.fenvolia.taskerm.profile.ProfileVariables tv = getTaskVariables();
		if (tv != null)
			tv.prepareExport(c, usedProjects, R.string.word_task);
	}

	/**
	 * A 43 counts as balanced only if the innermost enclosing 37-or-39 is a 37. Since
	 * getEnclosingActions returns the innermost entry first, the first 37 or 39 found decides. No
	 * enclosing opener at all also returns false.
	 */
	public boolean isBlockBalanced() {
		for (int i = 0; i < actions.size(); i++) {
			final TaskAction a = actions.get(i);
			if (a.getCode() == 43) {
				// the nearest enclosing 37 or 39 must be a 37
				boolean balanced = false;
				for (final TaskAction t : getEnclosingActions(i, true, false, true)) {
					final int aCode = t.getCode();
					if (aCode == 37) {
						balanced = true;
						break;
					}
					if (aCode == 39)
						break;
				}
				if (!balanced)
					return false;
			}
		}
		return true;
	}

	/**
	 * Simulates running actions 0..index with a stack kept at the front of the list. 37 is always
	 * pushed, 39 and 43 only when their flags allow, and 38 and 40 pop their matching opener. The
	 * target itself is never pushed, and bIncludeTarget decides whether a closing target still
	 * pops. The result lists the innermost opener first; for [37, 39, 43] with index 2 it is [39,
	 * 37].
	 */
	public List<TaskAction> getEnclosingActions(
			final int index, final boolean bIncludeElseWouldStop,
			final boolean bIncludeLoopWouldStop, final boolean bIncludeTarget) {
		final List<TaskAction> indentedActionList = new ArrayList<>();

		// work out run list as if we were to run program from start to finish
		for(int i = 0; i <= index; i++) {
			final TaskAction a = getAction(i);
			if (a != null) {
				final int actionCode = a.getCode();

				final boolean isTarget = index == i;

				if (!isTarget && (
						(bIncludeElseWouldStop && actionCode == 39) ||
						actionCode == 37 ||
						(bIncludeLoopWouldStop && actionCode == 43)
				)) {
						indentedActionList.add(0, a);
				} else {
					if (indentedActionList.size() > 0) {
						if (actionCode == 38) {
							// When 43 entries are tracked, they are popped first so that the 38
							// reaches the 37 that encloses them.
							if (bIncludeLoopWouldStop) {
								while (indentedActionList.size() > 0) {
									if (indentedActionList.get(0).getCode() == 43)
										indentedActionList.remove(0);
									else
										break;
								}
							}
							if (indentedActionList.size() > 0 && indentedActionList.get(0).getCode() == 37 && (!isTarget || bIncludeTarget)) {
								indentedActionList.remove(0);
							}
						} else if (actionCode == 40) {
							if (bIncludeElseWouldStop & indentedActionList.get(0).getCode() == 39 && (!isTarget || bIncludeTarget))
								indentedActionList.remove(0);
						}
					}
				}
			}
		}
		return indentedActionList;
	}

	public int getAddedActionCount() {
		// Action count minus the ends appended by addMissingBlockEnds; 10 actions of which 2 were
		// appended gives 8.
		return getActionCount() - addedCount;
	}

	/**
	 * Keeps a stack of expected ends, 40 for each 39 and 38 for each 37, each carrying the
	 * opener's enabled state. Every 38 or 40 must match the top of the stack, or the result is
	 * false and nothing is added. When the check passes and the argument is true, the remaining
	 * ends are appended innermost first: [37, 39, x] gets 40 and then 38.
	 */
	public boolean addMissingBlockEnds(final boolean updateAndReturnOrJustReturnBoolean) {

		// first check task is in a fit state
		// return false if not
		final List<ValuePair> endElements = new ArrayList<>();

		boolean ok = true;
		for (final TaskAction a : getActions()){
			final int aCode = a.getCode();
			final boolean enabled = a.isEnabled();

			// check if last block end is consistent with this action
			if (aCode == 39) {
				endElements.add(0, new ValuePair(40, enabled));

			} else if (aCode == 37) {
				endElements.add(0, new ValuePair(38, enabled));

			} else if (aCode == 38 || aCode == 40) {
				if (endElements.size() > 0 && (Integer) endElements.get(0).getFirst() == aCode) {
					endElements.remove(0);
				} else {
					ok = false;
					break;
				}
			}
		}

		if (ok && updateAndReturnOrJustReturnBoolean) {
			// put required ends in
	        for (final ValuePair endDef : endElements) {
	        	final TaskAction a = new TaskAction((Integer)endDef.getFirst());
	        	a.setEnabled((Boolean) endDef.getSecond());
	        	addAction(a);
	        	addedCount++;
	        }
		}
		return ok;
	}

	public int findActionCode(final int startAt, final int aCode) {
		// Forward scan from startAt; -1 when no action has the code.
		int index = -1;
		for (int i = startAt; i < actions.size(); i++) {
			final TaskAction a = getAction(i);
			if (a.getCode() == aCode) {
				index = i;
				break;
			}
		}
		return index;
	}

	public int findActionCodeReverse(final int startAt, final int aCode) {
		// Backward scan from startAt down to 0; -1 when no action has the code.
		int index = -1;
		for (int i = startAt; i >= 0; i--) {
			final TaskAction a = getAction(i);
			if (a.getCode() == aCode) {
				index = i;
				break;
			}
		}
		return index;
	}

	public int findActionIndex(final Context c, final String label, final Bundle dataBundle) {
		int index = -1;
		for (int i = 0; i < actions.size(); i++) {
			final TaskAction a = getAction(i);
			// Compares the label text resolved with dataBundle, and the match is exact and
			// case-sensitive; unlabelled actions are skipped.
			if (a.hasLabel() && a.getLabelText(c, dataBundle).equals(label)) {
				index = i;
				break;
			}
		}
		return index;
	}

	// return a list of labels used in the task
	public ArrayList<String> getLabels() {
		// Distinct labels, in the order they first appear.
		final ArrayList<String> labels = new ArrayList<>();
		for (final TaskAction a : actions) {
			if (!a.hasLabel()) continue;
			final String labelName = a.getLabel();
			if (!labels.contains(labelName))
				labels.add(labelName);
		}
		return labels;
	}

	// thread-safeness
	public void addPendingId(final int encId) {
		// Creates the set on first use; every access to pendingIds happens under lock.
		synchronized (lock) {
			if (pendingIds == null)
				pendingIds = new HashSet<>();
			pendingIds.add(encId);
		}
	}

	/**
	 * Returns the set held by this task itself, or null when there are none.
	 */
	public Set<Integer> getPendingIds() {
		synchronized (lock) {
			return pendingIds;
		}
	}

	public void removePendingId(final int encId) {
		synchronized (lock) {
			if (pendingIds != null) {
				pendingIds.remove(encId);
				if (pendingIds.isEmpty())
					pendingIds = null;
			}
		}
	}

	public boolean hasPendingIds() {
		synchronized (lock) {
			return pendingIds != null;
		}
	}

	public boolean isPendingId(final int encId) {
		synchronized (lock) {
			// The nested call takes the same lock again, which Java monitors allow.
			return hasPendingIds() && pendingIds.contains(encId);
		}
	}

	public void addPendingIdsFrom(final Task task) {
		// Merges the other task's IDs into this one, creating this task's set if needed.
		synchronized (lock) {
			if (pendingIds == null)
				pendingIds = new HashSet<>();
			pendingIds.addAll(task.getPendingIds());
		}
	}

	public int getResultCode() { return resultCode; }
	public void setResultCode(final int rc) { resultCode = rc; }
	public int getResultIndex() { return resultIndex; }
	public void setResultIndex(final int ri) { resultIndex = ri; }

	public boolean hasPendingMessage() {
		return pendingMessage != null;
	}
	public String getPendingMessage() {
		return pendingMessage;
	}
	public void setPendingMessage(final String message) { this.pendingMessage = message; }

	public Boolean getEnabledFlag() { return enabledFlag == null ? false : enabledFlag; }
	public void setEnabledFlag(final Boolean f) { enabledFlag = f; }
	public Boolean getSecondaryFlag() {
		return secondaryFlag == null ? false : secondaryFlag;
	}
	public void setSecondaryFlag(final Boolean f) { secondaryFlag = f; }

	/**
	 * Matches by identity, not equals, so an equal but separate action gives -1.
	 */
	public int indexOf(final TaskAction a) {
		for (int i = 0; i < actions.size(); i++) {
			if (actions.get(i) == a)
				return i;
		}
		return -1;
	}

	@Override
	public ItemKind getType() {
		return ItemKind.Task;
	}

	@Override
	public Set<ElementRef> getRequiredPermissions(final PackageManager pm) {
		// Icon dependencies are added only for a non-empty icon, then each action adds its own.
		final HashSet<ElementRef> permissions = new HashSet<>();
		if (hasIcon())
			icon.collectDependencies(permissions);
		for (final TaskAction a : actions)
			a.collectDependencies(pm, permissions);
		return permissions;
	}

	public boolean needsVariableResolution(final Context context) {
		// Stops at the first action that needs resolution.
		for (final TaskAction ta : actions) {
			if (ta.needsVariableResolution(context))
				return true;
		}
		return false;
	}

	public void checkPackages(final PackageManager pm, final TaskStoreView ds) {
		for (final TaskAction a : actions) {
			a.validateArgs(pm, ds, null, this);
		}
	}

	public ConditionSet getConditions() { return conditions; }
	public void setConditions(final ConditionSet conditions) { this.conditions = conditions; }

	private void ensureOutput() {
		if (output == null)
			output = new StringBuilder();
	}

	public void appendOutput(final String s) {
		// Ignored unless output is enabled; any error is logged instead of propagated.
		if (!isOutputEnabled())
			return;
		try {
			ensureOutput();
			output.append(s);
		} catch (Throwable t) {
			Log.e("Task", "Error appending output for JS", t);
		}
	}

	public void appendOutput(final char c) {
		if (!isOutputEnabled())
			return;
		try {
			ensureOutput();
			output.append(c);
		} catch (Throwable t) {
			Log.e("Task", "Error appending output for JS", t);
		}
	}

	public interface OutputWriter {
		OutputWriter appendString(String s);
		OutputWriter appendChar(char c);
		int getLength();
	}
	public OutputWriter getOutputWriter() {
		// Null when output is disabled. The writer routes through appendOutput, so writes are
		// dropped if output is disabled later, and getLength creates the buffer so it reports 0
		// instead of failing.
		if (!isOutputEnabled())
			return null;
		else {
			return new OutputWriter() {

				@Override
				public OutputWriter appendString(String s) {
					appendOutput(s);
					return this;
				}

				@Override
				public OutputWriter appendChar(char c) {
					appendOutput(c);
					return this;
				}

				@Override
				public int getLength() {
					ensureOutput();
					return Task.this.output.length();
				}
			};
		}
	}

	public void setOutputTarget(final String s) { outputTarget = s; }
	public String getOutput() {
		return output == null ? null : output.toString();
	}

	/**
	 * A parent node is created up front when the task name matches the source or user tasks are
	 * included. Otherwise it is created only once an action contributes a child, using the display
	 * name and no icon. The result is null when neither happens.
	 */
	public FeatureType buildNode(final Resources res, final FeatureSource fs) {
		FeatureType featureParent = null;

		boolean bAddUserTask = fs.includesKind(res, FeatureType.FeatureKind.UserTask);
		boolean useIcon = false;

		if (hasName()) {
			if (fs.matches(getName())) {
				useIcon = true;
			}
		}

		if (useIcon || bAddUserTask) {
			featureParent = new FeatureType(FeatureType.FeatureKind.UserTask,
					hasName() ? getName() : ResourceStrings.getString(res, R.string.word_anon_short),
					getIcon(), useIcon, this);
		}

		for (int i = 0; i < getActionCount(); i++) {
			final TaskAction ta = actions.get(i);
			final FeatureType featureChild = ta.buildUserActions(res, fs);
			if (featureChild != null) {
				if (featureParent == null)
					featureParent = new FeatureType(FeatureType.FeatureKind.UserTask, getDisplayName(), getIcon(), false, this);
				featureParent.addChild(featureChild);
			}
		}

		// typeMatch is set only when user tasks were requested, not when only the name matched.
		if (featureParent != null && bAddUserTask)
			featureParent.typeMatch = true;

		return featureParent;
	}

	/**
	 * The list is created on the first action with code 69, so a null argument comes back null
	 * when there are none.
	 */
	public ArrayList<String> collectTargets(ArrayList<String> targets) {
		for (final TaskAction ta : actions) {
			if (ta.getCode() == 69) {
				if (targets == null)
					targets = new ArrayList<>();
				targets.add(ta.getTextArg(0).getValue());
			}
		}
		return targets;
	}

	/**
	 * Scans enabled actions with code 664 up to uptoIndex inclusive; a negative value scans all.
	 * Argument 2, with variables replaced, is parsed as a call spec. Argument 1 names the object,
	 * argument 0 takes the return type, and arguments from 3 onward pair with the parameter types.
	 * Any error stops the whole scan and is logged.
	 */
	public void collectJavaObjectRefs(final Context c, final int uptoIndex, final boolean wantLocals, final HashMap<String, String> nameHints) {
		try {
			final int maxIncl = uptoIndex < 0 ? getActionCount() - 1 : uptoIndex;
			for (int i = 0; i <= maxIncl; i++) {

				final TaskAction a = getAction(i);
				if (!a.isEnabled() || a.getCode() != 664)
					continue;

				final String[] spec = JavaSignatures.parseCall(VarUtil.replaceVariables(c, a.getTextArg(2).getValue()));
				if (spec != null) {
					JavaObjects.init(c);
					final String className = VarUtil.replaceVariables(c, a.getTextArg(1).getValue());
					// A class name that still contains % after replacement could not be resolved
					// and is skipped.
					if (!className.contains("%")) {
						final JavaObjects.LookupResult lr = JavaObjects.lookup(c, className, JavaObjects.LookupKind.Obj, nameHints, "getJavaObjectRefs");
						if (lr.type != null && !lr.error) {
							addNameHint(nameHints, wantLocals, lr.name, lr.type);
						}
					}

					final String objRef = JavaSignatures.getReturnType(spec[1], true);
					if (JavaObjects.isObjectType(objRef))
						addNameHint(nameHints, wantLocals, VarUtil.replaceVariables(c, a.getTextArg(0).getValue()), objRef);

					final String[] methodParts = JavaSignatures.getArgTypes(spec[1], true);
					if (methodParts != null) {
						int argIndex = 3;
						for (final String part : methodParts) {
							addNameHint(nameHints, wantLocals, VarUtil.replaceVariables(c, a.getTextArg(argIndex++).getValue()), part);
						}
					}
				}
			}
		} catch (final Throwable t) {
			Log.e("Task", "Can't get java object specs", t);
		}
	}

	// counts dots after the first character
	private int countDots(final String s) {
		int pos = 0;
		int count = 0;
		while ((pos = s.indexOf('.', pos+1)) != -1)
			count++;
		return count;
	}

	/**
	 * Returns true when the hint was stored. Empty names, names with %, known variables and system
	 * values are rejected, as are failed or missing lookups and, unless wanted, local names. An
	 * aliased lookup replaces both the name and the type.
	 */
	private boolean addNameHint(final HashMap<String, String> nameHints, final boolean wantLocals, String name, String value) {

		Log.e("Task", "addNameHint: " + name + " / " + value + " want local: " + wantLocals);

		if (TextUtils.isEmpty(name) || name.contains("%"))
			return false;

		if (JavaObjects.isKnownVariable(name))
			return false;

		if (JavaObjects.getSystemValue(name) != null)
			return false;

		final JavaObjects.LookupResult lr = JavaObjects.lookup(null, name, JavaObjects.LookupKind.Both, nameHints, "getJavaObjectRefs");
		if (lr.error || lr.missing)
			return false;

		if (lr != null && lr.aliased) {
			name = lr.name;
			value = lr.type;
		}

		if (!wantLocals && VarUtil.isLocalName(name)) {
			return false;
		}

		// An existing hint is replaced only when it is null, Void, or Object (with a non-Object
		// new value), or when the new type has more dots: "Foo" is replaced by "a.b.Foo".
		if (!nameHints.containsKey(name)) {
			nameHints.put(name, value);
		} else {
			final String currentValue = nameHints.get(name);
			if (currentValue == null ||
					currentValue.equals(Void.class.getName()) ||
					(currentValue.equals(Object.class.getName()) && !Object.class.getName().equals(value)) ||
					countDots(value) > countDots(currentValue)) {
				nameHints.put(name, value);
			} else {
				return false;
			}
		}
		return true;
	}

	public void setErrorVar(final int errorCode) {
		// Zero removes %err entirely rather than storing "0".
		if (errorCode == 0)
			getLocalVariables().remove("%err");
		else
			setVariable("%err", String.valueOf(errorCode));
	}

	public void clearExitStatuses() {
		if (actions != null) {
			for (final TaskAction a : actions)
				a.setExitStatus(null);
		}
	}

	public void resetActionStates() {
		if (actions != null) {
			for (final TaskAction a : actions)
				a.clearStyledText();
		}
	}

	public void setActionStatus(final int actionIndex, final TaskAction.ExitStatus state) {
		if (actionIndex < 0 || actionIndex >= getActionCount())
			Log.w("Task", "setActionStatus: bad action index: " + actionIndex);
		else
			getAction(actionIndex).setExitStatus(state);
	}

	/**
	 * The second argument acts as an exclusive end index, not a count: (2, 5) sets actions 2, 3
	 * and 4, and indexes outside the list are skipped.
	 */
	public void setActionStatusRange(final int actionIndex, final int actionCount, final TaskAction.ExitStatus state) {
		for (int ai = actionIndex; ai >= 0 && ai < getActionCount() && ai < actionCount; ai++)
			getAction(ai).setExitStatus(state);
	}

	public TaskAction.ExitStatus[] getActionStatuses(final int extent) {
		// The array always has extent slots; any past the action count stay null.
		final TaskAction.ExitStatus[] ret = new TaskAction.ExitStatus[extent];

		for (int i = 0; i < extent && i < getActionCount(); i++)
			ret[i] = getAction(i).getExitStatus();

		return ret;
	}

	public HashMap<String, List<String>> collectRequiredPermissions(final Context context, final ProjectLookup lookup, HashMap<String, List<String>> toMap) {
		// Creates the map when null so results can accumulate across calls.
		if (toMap == null)
			toMap = new HashMap<>();
		for (final TaskAction a : getActions()) {
			a.getRequiredPermissions(context, toMap);
		}
		return toMap;
	}

	// a number selects that action, otherwise search labels, then names, then descriptions
	public int searchActions(final Resources res, String query, int from, int upTo) {
		// Each text pass starts at from+1 and wraps modulo the action count, stopping after
		// checking upTo; with 5 actions, from 2 and upTo 1, it checks 3, 4, 0, 1. from -1 with
		// upTo -1 checks 0 to 4. The query and the texts are lowercased, so matching ignores case.
		if (getActionCount() == 0) return -1;
		query = query.toLowerCase();
		if (upTo == -1) upTo = getActionCount() - 1;
		int index = -1;
		// "3" selects index 2. "0" gives -1 and falls through to the text searches, and a number
		// past the end is returned unchecked.
		if (TextUtils.isDigitsOnly(query)) {
			index = Integer.valueOf(query) - 1;
		}
		if (index == -1) {
			for (int i = from; ; ) {
				index = ++i % getActionCount();

				final TaskAction action = getAction(index);
				if (action.hasLabel()) {
					if (action.getLabel().toLowerCase().contains(query)) {
						break;
					}
				}

				if (index == upTo) {
					index = -1;
					break;
				}
			}
		}

		if (index == -1) {
			for (int i = from; ; ) {
				index = ++i % getActionCount();

				final TaskAction action = getAction(index);
				final String actionName = action.getActionName();
				if (actionName.toLowerCase().contains(query)) {
					break;
				}

				if (index == upTo) {
					index = -1;
					break;
				}
			}
		}

		if (index == -1) {
			for (int i = from; ; ) {
				index = ++i % getActionCount();

				final TaskAction action = getAction(index);
				final String desc = action.getDescription(res);
				if (desc.toLowerCase().contains(query)) {
					break;
				}

				if (index == upTo) {
					index = -1;
					break;
				}
			}
		}

		return index;
	}

	@Override
	protected void updateStoredVariable(final Context context, final String name, final String value) {
		// The value is written to both the active and the editor store so the two stay in step.
		BundleUtil.setTaskVariable(ProjectLookup.getActiveStore(context), null, null, getId(), name, value);
		BundleUtil.setTaskVariable(ProjectLookup.getEditorStore(context), null, null, getId(), name, value);
	}

	public Drawable getIconDrawable(final Context context, final int size) {
		// Null when the task has no icon.
		Drawable d = null;
		if (hasIcon()) {
			final TaskIcon icon = getIcon();
			d = icon.getDrawable(context);
			ThemeUtils.prepareIcon(context, icon, d, size);
		}
		return d;
	}

	public void execute(final Context context, final boolean step, final int currentAction, final int startingAt) {
		// Starts from the UI with a mode value that depends on step, passing the given current and
		// starting action.
		ExecuteService.startTask(context, this, step ? 25 : 9, -1, -1, currentAction, startingAt, null, null, "ui", null);
	}

	public void runNow(final Context c) {
		ExecuteService.runTask(c, this);
	}

	public int getOverrideId() { return overrideId; }
	public void setOverrideId(final int id) { overrideId = id; }

	public static String getTypeName() { return "Task"; }
	public static int getVersion() { return 1; }

	public void failAction(final TaskAction a, final String error) {
		// Marks the action as failed, sets %err to 1 and records the message; failActionWithCode
		// below sets %err to its own code instead.
		a.setExitStatus(TaskAction.ExitStatus.Err);
		setErrorVar(1);
		setErrorMessage(error);
	}

	public void failActionWithCode(final TaskAction a, final int errorCode, final String error) {
		a.setExitStatus(TaskAction.ExitStatus.Err);
		setErrorVar(errorCode);
		setErrorMessage(error);
	}

	public boolean renameTask(final Context context, final ProjectLookup lookup, final Integer taskId, final String newName) {

		// Renaming to the task's current name passes even though the lookup reports a duplicate,
		// because validateName accepts an unchanged name first.
		final boolean isDup = lookup.hasTaskNamed(newName);

		if (validateName(context, newName, isDup, ItemKind.Task)) {
			int renameSlotIndex = -1;
			final boolean named = hasName();
			// Only an unnamed task identified by ID passes a slot index; otherwise -1 is passed.
			if (!named && taskId != null)
				renameSlotIndex = lookup.getTaskSlot(taskId);
			if (named) {
				Settings.onTaskRenamed(context, getName(), newName);
			}
			final int referringRenamed = lookup.renameTaskReferences(this, newName, renameSlotIndex);
			// The toast appears only when at least one referring action was renamed, and shows how
			// many.
			if (referringRenamed > 0)
				CollectionUtil.showToast(context, R.string.f_changed_referring_task_actions, referringRenamed);
			return true;
		} else
			return false;
	}

	/**
	 * Checks in order: unchanged name passes; null or empty fails with a toast; an existing name
	 * fails with a warning; a name with % fails with a warning; anything else passes.
	 */
	private boolean validateName(final Context context, final String candidate, final boolean conflicts, final ItemKind type) {
		boolean ok = false;

		String oldPrimary = getName();
		if (oldPrimary != null && oldPrimary.equals(candidate))
			ok = true;
		else if (candidate == null || candidate.length() == 0 )
			CollectionUtil.showToast(context, R.string.f_need_name);
		else if (conflicts)
			CollectionUtil.showWarningToast(context, R.string.f_name_already_exists, candidate);
		else if (candidate != null && candidate.contains("%")) {
			CollectionUtil.showWarningToast(context, R.string.dont_use_percentage_task_names, candidate);
		} else {
			ok = true;
		}
		return ok;
	}
}
