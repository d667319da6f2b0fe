/*
 * Provides a task editing view that shows one task's actions in a list. It launches the action
 * editor and the icon picker, then applies their results back to the task. Drag-and-drop, a
 * multi-select action mode and a shared clipboard let the user rearrange, copy, delete, clone and
 * paste actions. A host calls setup() first, which stores the activity and creates taskHelper,
 * then setTask or selectTaskByName, which ends in initTask building the adapter and list. Edits
 * change the task field in memory, mergeMacro writes it to the project store, and release drops
 * the view's references.
 */
package net.ixletro.android.taskerm;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvolia.taskerm.dialog.Dialogs;
import com.fenvolia.taskerm.dialog.ProgressDialog2;
import com.fenvolia.taskerm.dialog.TaskDialogResult;
import com.fenvolia.taskerm.helper.TaskHelper;
import com.fenvolia.taskerm.json.JsonHelper;
import com.fenvolia.taskerm.profile.VariableSettings;
import com.fenvolia.taskerm.rx.RxScheduler;
import com.fenvolia.taskerm.util.BundleUtil;
import com.fenvolia.taskerm.util.StringUtils;
import com.fenvolia.taskerm.util.UiUtil;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Completable;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public class MacroEditView extends LinearLayout implements View.OnClickListener, ListDragHelper.DragListener {

	/**
	 * Log tag for every Log call here, and the name handed to the drag helper in initView.
	 */
	private static String NAME = "MacroEditView";

	// code to launch/return from action edit
	private static final int REQID_EDITACTION    = 65031;

	// code to launch/return from the icon selection
	private static final int REQID_MACRO_ICON    = 34829;

	/**
	 * Set in initView and cleared by release; most methods dereference it, so they must not run
	 * after release.
	 */
	private Context context = null;

	// ui
	public ImageView macroIcon, addActionButton;
	private ViewGroup listFrame;
	public ListView actionList;
	private TextView listHint;
	/**
	 * Set once an action editor launch starts and cleared at the top of onActivityResult; while
	 * true, onClick ignores both the icon and the add buttons.
	 */
	public boolean busy = false;
	private ListDragHelper actionHelper;

	private Activity activity;
	private ActionCallbacks callbacks;

	/**
	 * Main preferences file, read here for the margins toggle and for the tips check.
	 */
	private SharedPreferences prefs;

	// implementation
	private Task task = null;
	/**
	 * Created in setup(). The add, insert, paste and move batches below are built and run through
	 * it, so setup() must run before a task is loaded or edited.
	 */
	public TaskHelper taskHelper = null;

	/**
	 * Non-null while the multi-select action mode is open. The start time beside it lets
	 * onListTouch ignore touches for 300 ms after the mode opens.
	 */
	private ActionMode actionMode = null;
	private long actionModeStartTime = 0;

	/**
	 * Previous search text and the position last found. Both go to taskHelper.findAction, so a
	 * repeated search can carry on from the last hit.
	 */
	private String searchText                 = null;
	private int lastSearchPosition  = -1;

	/**
	 * Resource id of the icon given to newly created tasks; -1 leaves them with whatever icon
	 * createTask gives them.
	 */
	private int defaultIconResource = -1;

	/**
	 * Passed unchanged to the action editor on each launch, together with the scene name and scene
	 * variables below.
	 */
	private List<String> variableNames = null;

	private String editingSceneName = null;
	private ArrayList<String> editingSceneVariables = null;
	/**
	 * String resource that buildTitle puts before the task name in the subtitle; -1 shows the name
	 * alone.
	 */
	private int titlePrefixRes = -1;

	/**
	 * Static, so the copied actions are shared by every instance of this view and stay when the
	 * task changes. performBatchAction and the create-task path replace it; the paste paths read
	 * it.
	 */
	private static TaskAction[] clipboardActions;
	/**
	 * Insert point for the long-press menu on the empty hint. Each pasted action moves it on by
	 * one, so pasted actions keep their order.
	 */
	private int actionPosition;

	/**
	 * Bit set chosen by the host in setup() and tested with hasFlag. Bit 1 hands a picked task to
	 * callbacks.onAccept, 2 allows unnamed tasks, 4 shows the task icon, 8 allows the task
	 * properties item, 16 marks the task disposable, and 32 enables priority. Bit 64 removes the
	 * bottom padding, skips the shadow styling and changes the drag helper setup.
	 */
	private int flags = 0;

	/**
	 * Flag bits handed unchanged to ImageSelect.createIntent when the icon is tapped; a host can
	 * change them with setTaskIconImageSelectFlags.
	 */
	private int taskIconImageFlags = 383;

	public ActionAdapter actionAdapter = null;
	/**
	 * Project that new tasks are created in, also passed to the action editor; it stays -1 until
	 * setProjectId is called.
	 */
	private int projectId = -1;
	/**
	 * Makes adjustListHeight shrink the list only once, on the first layout that gives a positive
	 * height.
	 */
	private boolean heightApplied = false;

	/**
	 * Lets the host activity tell which request codes belong to this view, so it forwards only
	 * those to onActivityResult.
	 */
	public static boolean isActivityRequest(int requestCode) {
		return requestCode == REQID_EDITACTION || requestCode == REQID_MACRO_ICON;
	}

	/**
	 * titlePrefixRes is used as a string resource id for the prefix. -1 means no prefix, only the
	 * task name (or the anonymous label).
	 */
	public static String buildTitle(Context context, Task task, int titlePrefixRes) {
		// Unnamed tasks get the localized anonymous label. With a prefix resource the result reads
		// "Prefix / name".
		String name = task.isNamed() ? task.getName() : ResourceStrings.format(context, R.string.word_anonymous);
		if(titlePrefixRes == -1)
			return name;
		else {
			return ResourceStrings.format(context, titlePrefixRes) + " / " + name;
		}
	}

	public void setTaskIconImageSelectFlags(int f) {
		taskIconImageFlags = f;
	}

    /**
     * Host hooks. notifyListener calls onReset before edits, onAccept runs when a task is picked
     * while flag 1 is set, and onCancel runs when selection or loading is abandoned or fails.
     */
    public interface ActionCallbacks {
		void onReset();
		void onAccept();
		void onCancel();
	}

	/**
	 * Batch operations on action list positions. The default single-index methods wrap a position
	 * in a one-element list, so single-row and multi-select paths run the same code.
	 */
	public interface ActionSelectionListener {
		default List<Integer> toIntList(int position) {
		    List<Integer> positions = new ArrayList<>();
            positions.add(position);
            return positions;
        }
		void onDelete(List<Integer> positions);
		default void deleteAt(int position) {
			onDelete(toIntList(position));
		}
		void onCopy(List<Integer> positions);
		default void copyAt(int position) {
			onCopy(toIntList(position));
		}
		void onPaste(List<Integer> positions);
		default void pasteAt(int position) {
			onPaste(toIntList(position));
		}
		void onInsertCopies(List<Integer> positions);
		default void insertCopyAt(int position) {
			onInsertCopies(toIntList(position));
		}
		void onClone(List<Integer> positions);
		default void cloneAt(int position) {
			onClone(toIntList(position));
		}
		boolean hasClipboard();
	}

	/**
	 * Detaches from the activity, adapter, helpers and views, and drops the task. Most methods use
	 * these fields directly, so call this only when editing is finished.
	 */
	public void release() {
		MyActivity.unbindAllReferences(this);

		activity = null;

		if (actionAdapter != null) {
			actionAdapter.release();
			actionAdapter = null;
		}
		callbacks = null;
		context = null;
		task = null;

		listHint = null;
		actionList = null;
		addActionButton = null;
		macroIcon = null;
		listFrame = null;
		if(actionHelper != null) {
			actionHelper.release();
			actionHelper = null;
		}
		prefs = null;
		if(taskHelper != null) {
			taskHelper.dispose();
		}
	}

	/**
	 * Records the start time together with the mode; onListTouch uses it to ignore touches that
	 * arrive within 300 ms.
	 */
	private void setInActionMode(ActionMode actionMode) {
		this.actionMode = actionMode;
		actionModeStartTime = System.currentTimeMillis();
	}

	public List<Integer> getSelectedActionIndices() { return actionAdapter.getSelectedIndices(true); }
	public boolean isInActionMode() { return actionMode != null; }
	private long elapsedSinceActionStart() { return System.currentTimeMillis() - actionModeStartTime; }

	public MacroEditView(Context context) {
		super(context);

		initView(context, null);
	}

	public MacroEditView(Context context, AttributeSet attrs) {
		super(context, attrs);

		initView(context, attrs);
	}

	/**
	 * Shared by both constructors. It inflates the layout into this view and wires the icon and
	 * add buttons, list clicks and touches, the empty-list hint and the drag helper. setup() must
	 * still run before a task can be loaded.
	 */
	private void initView(Context context, AttributeSet as) {
		this.context = context;

		actionHelper = new ListDragHelper();

		prefs = context.getSharedPreferences(
				PreferenceFiles.MAIN,
				Context.MODE_PRIVATE);

		LayoutInflater inflater = LayoutInflater.from(context);
		// Inflating with attach set to true returns this view itself, so findViewById on v or on
		// this finds the same children.
		View v = inflater.inflate(R.layout.macroeditview, this, true);

		macroIcon = findViewById(R.id.icon_macro_icon);
		macroIcon.setOnClickListener(this);
		CollectionUtil.setLongClickHint(macroIcon, R.string.pl_icon, true);
		ThemeUtils.styleIconButton(macroIcon);

		listFrame = findViewById(R.id.list_frame);
		listHint 	= v.findViewById(R.id.list_hint);
		addActionButton = v.findViewById(R.id.button_add_action);
		addActionButton.setOnClickListener(this);
		CollectionUtil.setLongClickHint(addActionButton, R.string.pl_add, true);

		actionList 	= v.findViewById(R.id.action_list);

		// Margins read the "taskEditMargins" preference, so prefs must be loaded before this call.
		applyListMargins();

		// The adapter's row id is passed on as the action index, not the raw list position.
		actionList.setOnItemClickListener((parent, view, position, id) -> onListItemClick(parent, view, position, id));

		actionList.setOnTouchListener((v1, event) -> onListTouch(v1, event));

		listHint.setText(ResourceStrings.getText(context, R.string.no_actions_hint_text));

		// Long-pressing the empty hint offers paste or insert at position 0, since the task has no
		// actions yet.
		listHint.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View arg0) {
				actionPosition = 0;
				vibrateOnLongPress();
				showActionOptionsMenu();
				// Returning false leaves the long click unconsumed.
				return false;
			}
		});

		// The drag helper gets this view as its DragListener, which is how drops reach
		// onDropAction.
		actionHelper.init(context,
				NAME,
				actionList,
				addActionButton,
				findViewById(R.id.bottom_tools),
				findViewById(R.id.bottom_bar_shadow),
				findViewById(R.id.header_bar_bottom),
				false,
				true,
				(ImageView)findViewById(R.id.scroll_up_indicator),
				(ImageView)findViewById(R.id.scroll_down_indicator),
				null,
				this);
	}

	// swallow touches arriving just after the action mode was started
	private boolean onListTouch(View v, MotionEvent event) {
		// Consumes a touch within 300 ms of the action mode opening, unless a drag is active; a
		// touch at 120 ms returns true and does nothing. All other touches go to the drag helper.
		if(!ListDragHelper.isActive(activity) && isInActionMode() && elapsedSinceActionStart() < 300L) {
			return true;
		}
		return actionHelper.handleTouch(activity, actionList, isInActionMode(), event);
	}

	private void onListItemClick(AdapterView parent, View view, int position, long id) {
		// Uses the row id as the action index and opens that action in the action editor.
		selectAction((int)id, false);
	}

	private void selectAction(int itemId, boolean alt) {
		actionPosition = itemId;
		editActionAt(actionPosition);
	}

	private void vibrateOnLongPress() {
		if(CollectionUtil.isHapticEnabled(context)) {
			// FLAG_IGNORE_GLOBAL_SETTING leaves the decision to the app haptic setting checked
			// above, not the system setting.
			actionList.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
		}
	}

	public void finishActionMode() {
		if(actionMode != null) {
			// The field is cleared here as well as in onDestroyActionMode, so isInActionMode is
			// false as soon as this returns.
			actionMode.finish();
			actionMode = null;
		}
	}

	public void dismissActionMode() {
		finishActionMode();
	}

	private void deleteAction(int position) {
		// -1 means no position, so nothing is removed.
		if(position == -1) return;

		getSelected().removeAction(position);
		refreshActions();
		updateEmptyState();
	}

    /**
     * Only affects tasks that createNewTask makes after this call.
     */
    public void setDefaultIconResource(int defaultIconResource) {
        this.defaultIconResource = defaultIconResource;
    }

	/**
	 * Handles results from the two requests started here. busy is cleared first, so the buttons
	 * work again even after a cancel. Only RESULT_OK changes anything.
	 */
	public void onActivityResult (int requestCode, int resultCode, Intent data) {
		busy = false;
		Log.debug(NAME, "oar: req: " + requestCode + " result: " + resultCode);

		// Fetched up front because both branches mark the store changed or validate against it.
		ProjectLookup dt = getData();

		if (resultCode == Activity.RESULT_OK) {
			switch(requestCode) {
				case REQID_MACRO_ICON:
					final TaskIcon icon = ImageSelect.getResult(data);
					final Task selected = getSelected();

					if(selected != null) {
						// A null icon result clears the task's icon instead of replacing it.
						if(icon == null) {
							selected.getIcon().clear();
						} else {
						    selected.setIcon(icon);
						}
						updateIcon();
						dt.markChanged();
					}
					break;
				case REQID_EDITACTION:
					// The host is notified before the action list changes.
					notifyListener();

					Bundle actionBundle = data.getBundleExtra("actisss");

					Task openTask = getSelected();
					if(openTask == null) {
						Log.error(NAME, "oar: null task selected");
						break;
					}else if(actionBundle == null) {
						Log.error(NAME, "oar: null action bundle");
						break;
					}

					// ai says where the edited action goes. 0 or more replaces the action at that
					// index, -9999 appends, and any other negative value inserts at -1 - ai. For
					// example, ai -4 inserts at 3 and ai -1 inserts at 0.
					final int ai = data.getIntExtra("actionindex", -1);

					TaskAction action = new TaskAction(new ActionBundle(actionBundle));

					final boolean newAction = ai >= 0;
					final int aiResult;
					if(newAction) {
						// editing existing action
						TaskAction oldAction = openTask.getAction(ai);
						// State from the replaced action is carried into the new one before the
						// new one is stored.
						if(oldAction != null) {
							action.copyStateFrom(oldAction);
						}
						if (!openTask.setAction(ai, action)) {
							Log.error(NAME, "bad action index, " + ai);
							// When setAction rejects the index, -9999 makes the code below append
							// the action instead.
							aiResult = -9999;
						} else {
							aiResult = ai;
						}
					} else {
						aiResult = ai;
					}

					// Stays null when an action was replaced in place, so the follow-up runs at
					// once instead of through taskHelper.
					Completable batch = null;
					if (aiResult == -9999) {
						// add to end
						batch = taskHelper.addAction(openTask, action, true);
					} else if(aiResult < 0) {
						batch = taskHelper.insertAction(openTask, action, -1 - aiResult, true);
					}
					int aiResultFinal = aiResult;
					// The first visible row is captured now, before any asynchronous change, so
					// afterActionChange can restore the scroll position.
					int topAction = actionList.getFirstVisiblePosition();
					// Lambdas need effectively final values, hence the copy of aiResult.
					Function0<Unit> afterChange = () -> afterActionChange(action, dt, aiResultFinal, topAction);
					if(batch == null) {
						afterChange.invoke();
					} else {
						taskHelper.runThen(RxScheduler.observeOnMain(batch), afterChange);
					}

					break;
			}
		}
	}

	/**
	 * Runs after an edited action is stored. It refreshes the list, validates the action's
	 * arguments against the store, scene and task, and grows the minimum height. It then scrolls
	 * to the last row for an appended action, or back to the earlier top row otherwise.
	 */
	private Unit afterActionChange(TaskAction action, ProjectLookup dt, int aiResultFinal, int topAction) {
		refreshActions();
		action.validateArgs(context.getPackageManager(), dt, editingSceneName, task);

		updateMinHeight();

		if(aiResultFinal == -9999) {
			actionList.setSelection(actionList.getCount() - 1);
		} else {
			actionList.setSelection(topAction);
		}

		// Two action codes raise a warning tip: 810 only when the system brightness mode is not
		// manual, and 455 always.
		if(action.getCode() == 810) {
			// brightness change action - check for auto setting
			ContentResolver cr = activity.getContentResolver();
			if(cr != null) {
				try {
					// If the brightness mode setting is missing, the exception is caught and no
					// tip appears.
					int bm = android.provider.Settings.System.getInt(cr, android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE);
					if(bm != android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) {
						TipDialogHelper.showWarningAfter(
								activity,
								1,
								R.string.tip_auto_brightness,
								1);
					}
				} catch (android.provider.Settings.SettingNotFoundException e) {
					;
				}
			}
		} else if(action.getCode() == 455) {
			TipDialogHelper.showWarningAfter(
					activity,
					1,
					R.string.tip_audio_record,
					1);
		}

		updateEmptyState();

		taskHelper.onActionEdited();

		return Unit.INSTANCE;
	}

	/**
	 * Marks the store changed for unsaved tasks, then redraws the list, the empty hint and the
	 * options menu. Before an adapter exists, only the change mark happens.
	 */
	private void refreshActions() {
		if(!isTaskPersisted()) {
			getData().markChanged();
		}

		if (actionAdapter == null) {
			logEarlyReturn("handleActionChange macroAdapter null");
			return;
		}

		actionAdapter.notifyDataSetChanged();
		updateEmptyState();
		activity.invalidateOptionsMenu();
	}

	/**
	 * Null with -1 sends setTask to task selection.
	 */
	public void clearTask() {
		setTask(null, -1);
	}

	/**
	 * Scene name and variables are forwarded to the action editor and used when validating edited
	 * actions.
	 */
	public void setEditingSceneData(String sceneName, ArrayList<String> sceneVariables) {
		editingSceneName = sceneName;
		editingSceneVariables = sceneVariables;
	}

	public void setRelevantVariableNames(List<String> variableNames) {
		this.variableNames = variableNames;
	}

	/**
	 * Bitwise test against the host flags. With flags 6, hasFlag(4) is true and hasFlag(1) is
	 * false.
	 */
	private boolean hasFlag(int flag) {
		return (flag & flags) > 0;
	}

	private boolean isNotFlagged64() {
		return !hasFlag(64);
	}

	/**
	 * The task properties menu item needs flag 8 and tips not disabled in preferences.
	 */
	private boolean shouldShowTips() {
	    return hasFlag(8) && !Settings.isTipsDisabled(prefs);
    }

	/**
	 * Must run before any task is loaded. It stores the host, callbacks, title prefix and flags,
	 * creates taskHelper, and configures list padding, drag behaviour and layout.
	 */
	public void setup(Activity activity, ActionCallbacks callbacks, int titlePrefixRes, int flags, boolean landscape) {
		this.callbacks 	= callbacks;
		this.activity 	= activity;
		this.titlePrefixRes	= titlePrefixRes;

		this.flags = flags;

		taskHelper = new TaskHelper(activity, this);
		taskHelper.init();

		actionHelper.setup(this.context, actionList, isNotFlagged64(), "init");

		// Padding keeps the last rows above the bottom bar; none is needed when the bar is hidden
		// or flag 64 is set.
		int bottomPadding =
		        Settings.isBottomBarHidden(activity) || !isNotFlagged64() ?
                        0 :
                        LockIconRes.getDimensionPx(activity, R.dimen.bottom_bar_height);
		DialogUtil.setPaddingBottom(actionList, bottomPadding);

		actionHelper.configure(actionList, isNotFlagged64(), false);

		// The height is corrected after the list has been laid out, because its height is 0 before
		// that.
		BundleUtil.doOnLayout(actionList, this::adjustListHeight);

		if(LockIconRes.isMaterial() && isNotFlagged64()) {
			ThemeUtils.styleShadow(findViewById(R.id.bottom_bar_shadow));
		}
	}

	/**
	 * Sets the view's height to the list's measured height minus half the add button: 1000 px with
	 * a 120 px button gives 940 px. It waits until the list exists and has a positive height, and
	 * applies only once.
	 */
	private Unit adjustListHeight(View view) {
		if(heightApplied) {
			return Unit.INSTANCE;
		}
		if (actionList == null) {
			return Unit.INSTANCE;
		}

		final int height = actionList.getHeight();

		if(height <= 0) {
			return Unit.INSTANCE;
		}

		final ViewGroup.LayoutParams params = view.getLayoutParams();
		params.height = height - addActionButton.getHeight() / 2;
		view.setLayoutParams(params);

		heightApplied = true;

		return Unit.INSTANCE;
	}

	public ProjectLookup getData() {
		return ProjectLookup.getEditorStore(activity);
	}

	/**
	 * A null name opens the new-task dialog. Any other name creates a task directly, without
	 * checking for existing names.
	 */
	public void selectTaskByName(final String name) {
		if(name == null) {
			showNewTaskDialog();
		} else
			createTaskFromName(name);
	}

	/**
	 * Creates a task in the current project with the default icon, names it, and opens it in the
	 * editor.
	 */
	public void createTaskFromName(String name) {
		task = createNewTask();
		task.setName(name);

		initTask("handleNewTaskFromName");
	}

    public Task getTask() {
        return task;
    }

    /**
     * There are three ways in. A given task is copied and opened; initID -1 shows the task picker;
     * any other id is looked up in the store. The lookup falls back to the picker when the store
     * or the task is missing, and the picker path needs taskHelper from setup().
     */
    public void setTask(Task taskToOpen, int initID) {
		Log.debug(NAME, "setTask: " + ((taskToOpen == null) ?  "null" : taskToOpen.describe()) + ": initid: " + initID);

		if(taskToOpen != null) {
			// The editor works on what copy() returns, and mergeMacro later hands that object to
			// the store.
			task = taskToOpen.copy();
			initTask("setTask1");
		} else if(initID == -1) {
		    // go straight to task selection
			if(activity == null) {
				Log.error(NAME, "setTask: (none): no parentActivity");
			}

			// Nothing is opened here; the user's choice arrives later through showTaskPicker.
			taskHelper.run(prepareTaskSelect("nmid"));
		} else {

			TaskStoreView pl = getData();
			if (pl == null) {
				Log.error(NAME, "setTask: null data: id " + initID);
				taskHelper.run(prepareTaskSelect("nulldata"));
			} else {
				Task storedTask = pl.getTaskById(initID);
				if (storedTask == null) {
					Log.error(NAME, "setTask: ID: " + initID + ": not in data");
					taskHelper.run(prepareTaskSelect("existnull"));
				} else {
					task = storedTask.copy();
					initTask("setTask2");
				}
			}
		}
	}

	/**
	 * Builds everything for the current task: icon, empty hint, the adapter, minimum height,
	 * package checks, multi-select and drag wiring, and the subtitle. The adapter's listener
	 * routes per-row operations into the batch methods. The argument only labels the error
	 * message, and a NullPointerException anywhere ends with a flash and onCancel.
	 */
	public void initTask(String s) {
		try {
			updateIcon();
			updateEmptyState();
			actionAdapter = new ActionAdapter(context, actionHelper, task, new ActionSelectionListener() {
				// The last selected position becomes the "top" argument of the batch methods, or
				// -1 when nothing is selected; [2, 5] gives 5.
				private int lastIndex(List<Integer> items) {
					if(items == null) {
						return -1;
					}
					if(items.isEmpty()) {
						return -1;
					}
					return items.get(items.size() - 1);
				}

				@Override
				public void onDelete(List<Integer> positions) {
					deleteActionsNoMode(positions, lastIndex(positions));
				}

				@Override
				public void onCopy(List<Integer> positions) {
					copyActionsNoMode(positions, lastIndex(positions));
				}

				@Override
				public void onPaste(List<Integer> positions) {
					pasteActionsNoMode(positions, lastIndex(positions));
				}

				@Override
				public void onInsertCopies(List<Integer> positions) {
					insertCopiedActionsNoMode(positions, lastIndex(positions));
				}

				@Override
				public void onClone(List<Integer> positions) {
					cloneActionsNoMode(positions, lastIndex(positions));
				}

				@Override
				public boolean hasClipboard() {
					// Paste items are offered only when the shared clipboard holds at least one
					// action.
					return clipboardActions != null && clipboardActions.length > 0;
				}
    		});
			updateMinHeight();
			task.checkPackages(context.getPackageManager(), getData());
			// With flag 32, the priority is reset to the widget default each time a task is
			// opened.
			if(hasFlag(32)) task.setPriority(TaskerAppWidgetConfigure.getDefaultPriority(context));
			actionList.setAdapter(actionAdapter);

			setupMultiChoice();
			actionHelper.attach(context, actionList);

			setTitleView();

			// Remembers the opened task so the task picker can preselect it next time.
			if(!isTaskPersisted())
				saveLastTaskId(task.getId());

			if(activity != null)
				activity.invalidateOptionsMenu();
		} catch (NullPointerException npe) {
			CollectionUtil.flash(context, "finishTaskInit: " + s +", interference from xposed ?");
			Log.exception("mev", 0, npe);
			if(callbacks != null)
				callbacks.onCancel();
		}
	}

	public void setTitleView() {
		// Needs an activity with an action bar.
		activity.getActionBar().setSubtitle(buildTitle(context, task, titlePrefixRes));
	}

    /**
     * Creates a task in the current project; when a default icon resource is set, that icon
     * replaces the task's icon.
     */
    private Task createNewTask() {
	    Task ret = ProjectLookup.createTask(projectId);

		if(defaultIconResource != -1) {
			ret.setIcon(new TaskIcon(activity.getResources(), defaultIconResource));
		}
		return ret;
    }

    /**
     * The icon is shown only when flag 4 is set. An empty icon shows the theme's generic icon
     * tinted with the icon colour; otherwise the task's drawable is tinted and the view's filter
     * cleared. An exception while loading is ignored and the view still becomes visible.
     */
    private void updateIcon() {
		if(hasFlag(4)) {
			// Update the icon
			try {
				TaskIcon taskIcon = task.getIcon();
				if (taskIcon.isEmpty()) {
					macroIcon.setImageResource(LockIconRes.resolveAttr(activity, R.attr.iconIcon));
					ThemeUtils.tintImage(context, macroIcon, ThemeUtils.getIconColor(context));
				} else {
					Drawable drawable = taskIcon.getDrawable(context);
					ThemeUtils.tintIcon(context, taskIcon, drawable, ThemeUtils.getIconColor(context));
					macroIcon.setImageDrawable(drawable);
					macroIcon.clearColorFilter();
				}
			} catch (Exception e) {
			}
			macroIcon.setVisibility(VISIBLE);
		} else {
			macroIcon.setVisibility(GONE);
		}
	}

    /**
     * A task counts as saved only when the store recognises its id; a null task gives false.
     */
    public boolean isTaskPersisted() { return task != null && ProjectLookup.isSavedId(task.getId()); }
	
	/**
	 * Calls onReset on the host before a change, when callbacks are set.
	 */
	public void notifyListener() {
		if(callbacks != null)
			callbacks.onReset();
	}
	
	/**
	 * Both buttons are ignored while an editor launch is pending. The icon button starts the image
	 * picker with the configured flags, and the add button opens taskHelper's action picker.
	 */
	@Override
	public void onClick(View v) {
		if(!busy) {
			if(macroIcon.equals(v)) {
			    activity.startActivityForResult(
						ImageSelect.createIntent(context, taskIconImageFlags),
                        REQID_MACRO_ICON
                );
            } else if(addActionButton.equals(v)) {
				taskHelper.showActionPicker(activity, true);
			}
		}
	}

	public void addNewAction() {
		insertAction(null, null);
	}

	/**
	 * In action mode the new action goes after the last selected one, as a negative code: last
	 * selected 2 gives -1 - 2 - 1 = -4, which onActivityResult turns into position 3. With nothing
	 * selected, -1 means position 0. Outside action mode, -9999 appends; with no task only the
	 * host is notified.
	 */
	public void insertAction(Integer actionCode, String textToFind) {
		notifyListener();
		if (isInActionMode()) {
			List<Integer> selected = actionAdapter.getSelectedIndices(true);

			int newPos;
			if (selected.size() == 0)
				newPos = -1;
			else
				newPos = -1 - selected.get(selected.size() - 1) - 1;

			actionMode.finish();

			launchActionEdit(newPos, actionCode, textToFind);
		} else if(task != null) {
			launchActionEdit(-9999, actionCode, textToFind);
		}
	}
	
	/**
	 * Returns true only when a task is open and passes three checks. It must be saved, allowed to
	 * be empty, or have actions; its blocks must balance; and addMissingBlockEnds must succeed.
	 * Each failure flashes its own error.
	 */
	public boolean validateForEdit(boolean allowEmpty) {
		boolean ret = false;

		Task t = getSelected();

		if(t == null)
			CollectionUtil.flashError(activity, R.string.macroedit_err_needselection);
		else if (isTaskPersisted() || allowEmpty || validateNotEmpty(true)) {
			if (!t.isBlockBalanced())
				CollectionUtil.flashError(activity, R.string.f_headless_else);
			else {
				if (!t.addMissingBlockEnds(false)) {
					CollectionUtil.flashError(activity, R.string.f_block_overlap);
				} else
					ret = true;
			}
		}

		return ret;
	}

	/**
	 * An empty task fails with a flash when showDlg is true or the task is unsaved, so a saved
	 * empty task passes silently when showDlg is false. A missing task returns false without a
	 * message.
	 */
	public boolean validateNotEmpty(boolean showDlg) {
		boolean ret = false;

		Task t = getSelected();
		if(t != null) {
			if(t.getActionCount() == 0 && (showDlg || !isTaskPersisted()))
				CollectionUtil.flashError(activity, R.string.flash_no_actions);
			else
				ret = true;
		}

		return ret;
	}

    /**
     * Flag 16 is set from the disposable choice in the new-task dialog.
     */
    public boolean isDisposable() { return hasFlag(16); }

	public int getSelectedNoActions() {
		return task == null ? 0 : task.getActionCount();
	}

    public Task getSelected() { return task; }

    private void logEarlyReturn(String s) {
		Log.debug(NAME, "Returning early: " + s);
	}

	public void editActionAt(int position) {
		launchActionEdit(position, null, null);
	}

	/**
	 * Opens the action editor for position, which can be an index, -9999 to append, or a negative
	 * insert code. The result comes back to onActivityResult under the action edit request code.
	 * Nothing launches without a task.
	 */
	public void launchActionEdit(int position, Integer actionCode, String textToFind) {
		if (task == null) {
			logEarlyReturn("startActionEdit macroX null");
			return;
		}

		ActionEdit.launch(activity,
				context,
				task,
				position,
				actionCode,
				textToFind,
				editingSceneName,
				editingSceneVariables,
				variableNames,
                getProjectId());

		// busy flag prevents a double click of the add action button producing
		// two ActionEdit activity launches
		busy = true;
	}
	
	/**
	 * Saves the edited task into the store. A saved task with actions is merged, remembered as the
	 * last task, and linked to dataId when dataId is not -1 and the task is named. A saved task
	 * with no actions is deleted instead. An unsaved task is merged whatever its action count.
	 */
	public void mergeMacro(int dataId) {
		ProjectLookup pl = getData();

		if(isTaskPersisted()) {
			if(task.getActionCount() > 0) {
				Log.debug(NAME, "merge macro: " + task.describe());
				pl.mergeTask(task);
				if(dataId != -1 && task.isNamed()) {
					pl.linkTask(task.getId(), dataId);
				}

				saveLastTaskId(task.getId());

				Log.debug(NAME, "macro merged");
			} else {
				if(ProjectLookup.isSavedId(task.getId())) {
					Log.debug(NAME, "delete macro: " + task.describe());
					pl.deleteTask(task.getId());
				}
			}
		} else {
			pl.mergeTask(task);
			saveLastTaskId(task.getId());
		}
	}
	
	/**
	 * commit() writes synchronously; populateTaskList reads this key to preselect the task.
	 */
	private void saveLastTaskId(int id) {
		SharedPreferences prefs = CollectionUtil.getPrefs(context);
		prefs.edit().putInt("lTsk", id).commit();
	}
	
	/**
	 * Gives -1 for no task or a task with no actions, so an empty task reports no id.
	 */
	public int getSelectedID() {
		Task t = getSelected();
		return (t == null || t.getActionCount() == 0) ? -1 : t.getId();
	}

	/**
	 * Shows the hint when there are no actions and the list otherwise, never both.
	 */
	private void updateEmptyState() {
		boolean hasActs = getSelectedNoActions() > 0;

		CollectionUtil.setVisible(listHint, !hasActs);
		CollectionUtil.setVisible(actionList, hasActs);
	}

	/**
	 * Item ids here are the cases handled in handleOptionsItem. Search is added only when the list
	 * has rows, because showActionPopup anchors to the first visible row.
	 */
	public void buildOptionsMenu(Menu m) {
		SubMenu sub = m.addSubMenu(0, 9993, 0, ResourceStrings.format(activity, R.string.ml_display_toggles));
		
		sub.add(0, 57, 0, ResourceStrings.format(activity, R.string.ml_toggle_action_labels));
		sub.add(0, 69, 0, ResourceStrings.format(activity, R.string.ml_toggle_action_numbers));
		sub.add(0, 56, 0, ResourceStrings.format(activity, R.string.ml_toggle_icons));
		sub.add(0, 71, 0, ResourceStrings.format(activity, R.string.ml_toggle_loop_markers));
		sub.add(0, 70, 0, ResourceStrings.format(activity, R.string.word_margins));
		sub.add(0, 55, 0, ResourceStrings.format(activity, R.string.ml_toggle_arg_labels));

		if(actionAdapter != null && actionAdapter.getCount() > 0) {
			MenuUtil.addSearchItem(activity, 67, m);
		}

		if(shouldShowTips()) {
			MenuUtil.addTaskPropertiesItem(context, 68, m);
		}

		CollectionUtil.addHelpItems(context, m, 54, 53);
	}

	/**
	 * Handle an item from the options menu being selected, using the action adapter
	 * @param item the MenuItem returned by the system
	 * @param helpText help text for the enclosing context, not for the action edit view
	 * @return if the item was handled
	 */
	public boolean handleOptionsItem(MenuItem item, String helpText) {
		// With no adapter nothing is handled, help items included.
		if(actionAdapter == null)
			return false;

		switch(item.getItemId()) {
		case 53:
			HTMLView.showPage(activity, "index.html");
			break;

		case 54:
			HTMLView.showHelp(activity, helpText, -1, HTMLView.Mode.Inform);
			break;

		case 57:
			// Each display toggle flips a preference, reloads the adapter's settings and
			// invalidates the list so every row is rebuilt.
			Settings.togglePref(context, "taskEditActionLabels", true);
			actionAdapter.reloadSettings();
			actionAdapter.notifyDataSetInvalidated();
			break;
		
		case 69:
			Settings.togglePref(context, "taskEditActionNumbers", true);
			actionAdapter.reloadSettings();
			actionAdapter.notifyDataSetInvalidated();
			break;
		
		case 55:
			Settings.togglePref(context, "taskEditArgLabels", true);
			actionAdapter.reloadSettings();
			actionAdapter.notifyDataSetInvalidated();
			break;
		
		case 56:
			Settings.togglePref(context, "taskEditTypeIcon", true);
			actionAdapter.reloadSettings();
			actionAdapter.notifyDataSetInvalidated();
			break;

		case 68:
			notifyListener();
			showTaskOptions();
			break;

		case 70:
			Settings.togglePref(context, "taskEditMargins", true);
			actionAdapter.reloadSettings();
			// Margins are also reapplied to the list itself, not only to the rows.
			applyListMargins();
			actionAdapter.notifyDataSetInvalidated();
			break;

		case 71:
			Settings.togglePref(context, "taskEditLoopMarkers", false);
			actionAdapter.reloadSettings();
			actionAdapter.notifyDataSetInvalidated();
			break;

		case 67:
			showActionPopup();
			break;

		default:
			return false;
		}

		return true;
	}

	public void setListPadding(int pxleft) {
		CollectionUtil.applyPadding(actionList, pxleft);
	}

    /**
     * With onUiThread true it reposts itself to the UI thread with false, so the adapter refresh
     * always runs in the else branch.
     */
    public void refreshAdapter(boolean onUiThread, boolean staySelected) {
        if (actionAdapter != null) {
            if (onUiThread) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        refreshAdapter(false, staySelected);
                    }
                });
            } else {
                actionAdapter.refresh(staySelected);
            }
        }
    }

	/**
	 * Sets the frame's minimum height to a 52 + 30 dp header plus 70 dp per action, counting at
	 * least 3 actions. 1 action gives 82 + 3 * 70 = 292 dp and 5 actions give 432 dp, converted to
	 * pixels.
	 */
	private void updateMinHeight()
	{
		final int headerHeight  = CollectionUtil.dpToPx(52) + CollectionUtil.dpToPx(30);
		final int rowHeight 	= CollectionUtil.dpToPx(70);
		int numActions;

		if(task == null) {
			logEarlyReturn("setMinListHeight macroX null");
			return;
		}

		numActions = task.getActionCount();
		// leave room for at least 3 rows
		if(numActions < 3)
		    numActions = 3;
		int listHeight = headerHeight + numActions * rowHeight;
		listFrame.setMinimumHeight(listHeight);
	}

	public void blinkIcon() {
		CollectionUtil.blink(macroIcon, 1000L);
	}

	/**
	 * Long-press menu for the empty hint: Paste when the clipboard is set, and Insert New Action
	 * always. The handler picks the branch by comparing the chosen label with the same resource
	 * strings.
	 */
	private void showActionOptionsMenu() {
		List<Integer> items = new ArrayList<> ();
		List<Integer> icons = new ArrayList<> ();

		if(clipboardActions != null) {
			items.add(R.string.ml_paste);
			icons.add(R.attr.iconPaste);
		}
		items.add(R.string.ml_insert_new_action);
        icons.add(R.attr.iconAdd);

		List<String> labels = new ArrayList<> ();
		for(Integer item : items) {
			labels.add(ResourceStrings.format(context, item));
		}

		RadioListDialog.newInstance(activity, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if(msg.what == 1) {
					final String txtItem = msg.getData().getString("text");

					if (txtItem.equals(ResourceStrings.format(context, R.string.ml_paste))) {
						if(clipboardActions != null) {
							Completable batch = Completable.complete();

							// Clipboard actions are pasted in order at actionPosition, which moves
							// on each time: 3 actions starting at 0 land at 0, 1 and 2.
							for (TaskAction action : clipboardActions) {
								Task t = getSelected();
								if (t != null)
									batch = batch.andThen(taskHelper.pasteAction(t, action.copy(), actionPosition++));
							}
							taskHelper.runThen(batch, this::afterPaste);
						}
					} else if (txtItem.equals(ResourceStrings.format(context, R.string.ml_insert_new_action))) {
						// -9999 opens the editor to append a new action.
						editActionAt(-9999);
					}
				}
			}

			private Unit afterPaste() {
				refreshActions();

				updateMinHeight();
				return Unit.INSTANCE;
			}
		}, R.string.dt_action_options).setItemsWithIcons(activity, labels, icons).show(activity);
	}

	/**
	 * Without an activity it returns an empty Completable and shows nothing. Otherwise a progress
	 * dialog opens now and the task list is built in the background.
	 */
	private Completable prepareTaskSelect(String s) {
		if(activity == null) {
			Log.error(NAME, "showTaskSelect: " + s + ": null parent");
			return Completable.complete();
		} else {
			ProgressDialog2 progressDialog = ProgressDialog2.show(activity, R.string.dc_getting_tasks);
			return RxScheduler.completeInBackground(() -> populateTaskList(s, progressDialog));
		}
	}

    /**
     * Runs on a background thread. It loads tasks in name order and builds matching label and icon
     * arrays with a New Task entry at index 0, preselecting the last opened task. It then shows
     * the picker on the main thread and waits for that. A missing store, prefs or context
     * dismisses the progress dialog, flashes an error and cancels.
     */
    private void populateTaskList(String caller, ProgressDialog2 progressDialog) {
        boolean err = false;
        ProjectLookup store = getData();

        if(store == null) {
            Log.error(NAME, "showTaskSelect: " + caller + ": null data");
            err = true;
        } else if(prefs == null) {
            Log.error(NAME, "showTaskSelect: " + caller + ": null prefs");
            err = true;
        } else if(context == null) {
            Log.error(NAME, "showTaskSelect: " + caller + ": null context");
            err = true;
        } else {
            try {
                ArrayList<Task> macros = store.getTasks(-2, Task.SortOrder.Alpha);
                List<String> taskNames = store.getTaskItems(macros);

                // One extra slot holds the New Task entry, so 3 stored tasks give arrays of length
                // 4, with stored task i at index i + 1.
                String[] itemsArray = new String[taskNames.size() + 1];
                TaskIcon[] icons = new TaskIcon[itemsArray.length];
                // add 'new' entry
                itemsArray[0] = context.getString(R.string.dialog_entry_new_task);
                icons[0] = new TaskIcon(activity.getResources(), LockIconRes.resolveAttr(activity, R.attr.iconAdd));

                SharedPreferences prefs = CollectionUtil.getPrefs(context);

                int lastTaskId = prefs.getInt("lTsk", -1);
                int selItem = -1;
                for(int i=1; i<itemsArray.length; i++) {
                    itemsArray[i] = taskNames.get(i-1);
                    Task macro = macros.get(i-1);
                    if(macro == null) {
                        Log.error(NAME, "showTaskSelect: " + caller + ": null task at index x");
                    } else {
                        icons[i] = macro.getIcon();
                        // Empty icons are passed to the dialog as null.
                        if(icons[i].isEmpty())
                            icons[i] = null;
                        // Matches the id saved under "lTsk"; selItem stays -1 when nothing
                        // matches.
                        if(macro.getId() == lastTaskId)
                            selItem = i;
                    }
                }

                int finalSelItem = selItem;
                // blockingAwait holds this thread until showTaskPicker has run on the main thread,
                // so the finally block closes the progress dialog only after the picker is shown.
                RxScheduler.completeOnMain(() -> showTaskPicker(itemsArray, icons, finalSelItem)).blockingAwait();
            } finally {
                progressDialog.dismiss();
            }
        }

        if(err) {
            progressDialog.dismiss();
            if (activity != null) {
                RxScheduler.runOnMain(this::reportSelectionError);
            }

            if(callbacks != null)
                RxScheduler.runOnMain(callbacks::onCancel);
            else
                Log.error(NAME, "showTaskSelect: " + caller + ": no parentHandler");
        }
    }

    /**
     * Index 0 opens the new-task dialog. A later index loads that task by name and opens it,
     * unless the store marks it locked and the lock prompt applies. With flag 1 the host accepts
     * the choice instead of the editor opening it, and message 99 cancels.
     */
    private void showTaskPicker(String[] itemsArray, TaskIcon[] icons, int finalSelItem) {
        RadioListDialog dlg = RadioListDialog.newInstance(activity, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if(msg.what == 1) {
                    int idx = msg.getData().getInt("index");

                    if(idx == 0)
                        showNewTaskDialog();
                    else if(idx > 0) {
                        String name = msg.getData().getString("text");

                        final ProjectLookup pl = getData();
                        task = pl.getTaskByName(name).copy();

                        if(pl.isTaskLocked(task.getId()) && UiLockDialogFragment.shouldShowLock(context)) {
                            showLockDialog();
                        } else {
                            if (hasFlag(1)) {
                                callbacks.onAccept();
                            } else 
                                initTask("handler/taskselect");
                        }
                    }
                } else if(msg.what == 99 && callbacks != null) {
                    callbacks.onCancel();
                }
            }
        }, R.string.dt_task_select).setItemsAndIcons(itemsArray, icons);
        if(finalSelItem != -1)
            dlg.setSelected(finalSelItem);
        dlg.show(activity);
    }

    private void reportSelectionError() {
        CollectionUtil.flash(activity, "showTaskSelect: unexpected problem, please contact the developer");
    }

    /**
     * Shows itself again after a duplicate name, or after an empty name when unnamed tasks are not
     * allowed (flag 2). Any message other than 0 cancels.
     */
    private void showNewTaskDialog() {
        Log.debug(NAME, "showNewTask");

        NewTaskDialog.create(activity, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if(msg.what == 0) {
                    String name = msg.getData().getString("text");
                    if(!TextUtils.isEmpty(name)) {
                        if(getData().hasTaskNamed(name)) {
                            CollectionUtil.flashError(activity, R.string.macroedit_err_nameexists);
                            showNewTaskDialog();
                        } else {
                            createTaskFromName(name);
                            // Sets or clears flag 16 from the dialog's choice, after the new task
                            // is opened.
                            setFlag(16, msg.getData().getBoolean("disposable"));
                        }
                    } else {
                        // no name means unnamed task
                        if(hasFlag(2)) {
                            task = createNewTask();
                            initTask("handler/showNewTask");
                        } else {
                            showNewTaskDialog();
                        }
                    }
                } else {
                    callbacks.onCancel();
                }
            }
        }, hasFlag(2), false).attach(activity);
    }
    
    /**
     * With flags 6, setFlag(16, true) gives 22, and setFlag(4, false) then gives 18.
     */
    public void setFlag(int flag, boolean b) {
        if(b)
            flags |= flag;
        else
            flags &= ~flag;
    }

	/**
	 * Opens the task when the lock dialog reports 0, or with flag 1 hands it to the host; any
	 * other result cancels.
	 */
	private void showLockDialog() {
		UiLockDialogFragment dlg = UiLockDialogFragment.newInstance(activity, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if(msg.what == 0) {
					if(hasFlag(1)) {
						callbacks.onAccept();
					} else
						initTask("handler/lockDialog");
				} else {
					if(callbacks != null)
						callbacks.onCancel();
				}
			}
		});

		dlg.attach(activity);
	}

	/**
	 * Edits the current task's options in a dialog. Priority -1 is passed when flag 32 is off, and
	 * on confirm the priority is written back only with flag 32.
	 */
	public void showTaskOptions() {
		final Task selected = getSelected();
		if(selected == null) {
			CollectionUtil.flash(getContext(), "No task selected");
			return;
		}

		int priority = hasFlag(32) ? selected.getPriority() : -1;

		TaskOptionsDialog optionsDialog = TaskOptionsDialog.create(
				activity,
				new Handler() {
					@Override
					public void handleMessage(Message msg) {
						if(msg.what == 0) {
							Bundle taskOptions = msg.getData();

							selected.setStayAwake(taskOptions.getBoolean("s"));
							selected.setShowInNotification(taskOptions.getBoolean("sn"));
							selected.setRepeatType(taskOptions.getInt("c"));
							if (hasFlag(32))
								selected.setPriority(taskOptions.getInt("p"));

							// Variable settings arrive as JSON and are also applied to the task
							// with the same id in the active store, when it exists there.
							String json = taskOptions.getString("v");
							if (json != null) {
								VariableSettings settings = JsonHelper.get().fromJson(json, VariableSettings.class);
								selected.setVariableSettings(settings);
								Task storedTask = ProjectLookup.getActiveStore(getContext()).getTaskById(selected.getId());
								if (storedTask != null) {
									storedTask.setVariableSettings(settings);
								}
							}

							selected.setComment(taskOptions.getString("comm"));
						}
					}},
		        priority,
				selected.getRepeatType(),
				selected.isStayAwake(),
				selected.isShowInNotification(),
				selected);
		optionsDialog.show(activity);
	}

    /**
     * A drop on the bin deletes all checked actions, highest index first so lower indices stay
     * valid, or else just the dragged one. A drop on a row moves the checked actions in action
     * mode, or the dragged one otherwise. After a move, unsaved tasks mark the store changed.
     */
    @Override
    public void onDropAction(ListDragHelper.DropArea area, int id) {
        notifyListener();

        if (area == ListDragHelper.DropArea.DropBin) {
            if (actionAdapter.hasCheckedItems()) {
                List<Integer> selectedItems = actionAdapter.getSelectedIndices(true);
                Task selected = getSelected();
                for (int i = selectedItems.size() - 1; i >= 0; i--) {
                    selected.removeAction(selectedItems.get(i));
                }
                if (actionMode != null)
                    actionMode.finish();

                refreshActions();
            } else {
                deleteAction((int) actionAdapter.getItemId(actionHelper.getDragPosition()));
            }
        } else if (id != -1) {
            if (isInActionMode()) {
                taskHelper.runThen(buildMoveActions(id), this::afterDropMove);
            } else {
                actionAdapter.moveAction(actionHelper.getDragPosition(), id);
            }

            if (!isTaskPersisted())
                getData().markChanged();
        }
    }

    /**
     * Runs after a move batch; action mode must still be open because it finishes it.
     */
    private Unit afterDropMove() {
        refreshActions();
        actionMode.finish();
        return Unit.INSTANCE;
    }

    /**
     * Moves every selected action to the drop row. Actions are collected, removed from the highest
     * index down with the target shifted back for each removed row above it, then reinserted in
     * order. With 8 actions, selection [1, 3] and target 5, removing 3 gives 4 and removing 1
     * gives 3, so they land at 3 and 4. A target on the last row appends.
     */
    private Completable buildMoveActions(int id) {
        int idPos = (int) actionAdapter.getItemId(id);
        List<Integer> startPositions = actionAdapter.getSelectedIndices(true);

        Task selected = getSelected();
        TaskAction[] actionsToMove = new TaskAction[startPositions.size()];
        boolean toEnd = idPos == selected.getActionCount() - 1;
        for (int i = startPositions.size() - 1; i >= 0; i--) {
            actionsToMove[i] = selected.getAction(startPositions.get(i));
        }

        for (int i = startPositions.size() - 1; i >= 0; i--) {
            int aid = startPositions.get(i);
            selected.removeAction(aid);
            if (aid < idPos)
                idPos--;
        }

        Completable batch = Completable.complete();

        if (toEnd) {
            for (TaskAction action : actionsToMove) {
                batch = batch.andThen(taskHelper.addAction(selected, action, false));
            }
        } else {
            for (TaskAction action : actionsToMove) {
                batch = batch.andThen(taskHelper.insertAction(selected, action, idPos, false));
                idPos++;
            }
        }
        return batch;
    }

    /**
     * Refreshes the list and minimum height, then finishes the given mode; the NoMode callers pass
     * null, so nothing is finished.
     */
    public void onActionModeChanged(ActionMode mode) {
        refreshActions();
        updateMinHeight();

        if (mode == null)
            return;

        mode.finish();
    }

    /**
     * Pastes every clipboard action. Menu id 61 inserts them in order starting at the first
     * selected row's id, 66 inserts them at top + 1, top + 2 and so on, and any other id appends.
     * An empty selection does nothing and returns true; otherwise the batch is scheduled and false
     * is returned before it finishes.
     */
    private boolean applyBatchAction(ActionMode mode, int menuID, List<Integer> selected, int top) {
        if (selected == null || selected.isEmpty()) {
            return true;
        }

        int startAt = (int) actionAdapter.getItemId(selected.get(0));
        Task targetTask = getSelected();
        Completable pasteBatch = Completable.complete();
        int i = 0;
        for (TaskAction clip : clipboardActions) {
            // make a new action
            TaskAction newAction = clip.copy();
            // Copies of clipboard entries also receive the entries' state.
            newAction.copyStateFrom(clip);

            if (menuID == 61) {
                pasteBatch = pasteBatch.andThen(taskHelper.pasteAction(targetTask, newAction, startAt));
                startAt++;
            } else if (menuID == 66) {
                pasteBatch = pasteBatch.andThen(taskHelper.pasteAction(targetTask, newAction, i + top + 1));
                i++;
            } else {
                pasteBatch = pasteBatch.andThen(taskHelper.appendAction(targetTask, newAction));
            }
        }

        taskHelper.runThen(pasteBatch, () -> finishBatch(mode));
        return false;
    }

    /**
     * Runs once the paste batch completes, refreshing and finishing the mode through
     * onActionModeChanged.
     */
    private Unit finishBatch(ActionMode mode) {
        onActionModeChanged(mode);
        return Unit.INSTANCE;
    }

    private boolean pasteActions(ActionMode mode, List<Integer> selectedIdxs, int top) {
        return applyBatchAction(mode, 61, selectedIdxs, top);
    }

    private boolean insertCopiedActions(ActionMode mode, List<Integer> selectedIdxs, int top) {
        return applyBatchAction(mode, 66, selectedIdxs, top);
    }

    /**
     * The NoMode variants pass null, so no action mode is finished afterwards.
     */
    private boolean pasteActionsNoMode(List<Integer> selectedIdxs, int top) {
        return pasteActions(null, selectedIdxs, top);
    }
    private boolean insertCopiedActionsNoMode(List<Integer> selectedIdxs, int top) {
        return insertCopiedActions(null, selectedIdxs, top);
    }

    /**
     * Each wrapper calls performBatchAction with its menu id: 60 deletes, 59 copies and 73 clones.
     */
    private void deleteActions(ActionMode mode, final List<Integer> selectedIdxs, int topAction) {
        performBatchAction(mode, 60, selectedIdxs, topAction);
    }

    private void copyActions(ActionMode mode, final List<Integer> selectedIdxs, int topAction) {
        performBatchAction(mode, 59, selectedIdxs, topAction);
    }

    private void cloneActions(ActionMode mode, final List<Integer> selectedIdxs, int topAction) {
        performBatchAction(mode, 73, selectedIdxs, topAction);
    }

    private void deleteActionsNoMode(List<Integer> selectedIdxs, int topAction) {
        deleteActions(null, selectedIdxs, topAction);
    }

    private void copyActionsNoMode(final List<Integer> selectedIdxs, int topAction) {
        copyActions(null, selectedIdxs, topAction);
    }

    private void cloneActionsNoMode(final List<Integer> selectedIdxs, int topAction) {
        cloneActions(null, selectedIdxs, topAction);
    }

    /**
     * Replaces the shared clipboard with copies of the selected actions and their state. Menu id
     * 60 then removes the actions from the highest index down, 73 pastes the copies back at the
     * first selected index and shows a toast, and 59 only copies. A given mode is finished last.
     */
    private void performBatchAction(ActionMode mode, int menuItemID, List<Integer> selected, int top) {
        clipboardActions = new TaskAction[selected.size()];
        Task task = getSelected();
        for(int i = 0; i < selected.size(); i++) {
            TaskAction action = task.getAction(selected.get(i));
            if(action != null) {
                // A position with no action leaves a null slot in the clipboard.
                clipboardActions[i] = action.copy();
                clipboardActions[i].copyStateFrom(action);
            }
        }

        if(menuItemID == 60) {
            for(int i=selected.size()-1; i>=0; i--) {
                task.removeAction(selected.get(i));
            }
            refreshActions();
            updateEmptyState();
        } else if(menuItemID == 73) {
            UiUtil.beforeClone(activity);
            // Clone reuses the paste path, so the copies go in at the first selected index and
            // push the originals down.
            applyBatchAction(mode, 61, selected, top);
            final Integer idNewAction = selected.get(0);
            TaskAction clonedFromAction = task.getAction(idNewAction);
            // For a single cloned action an info dialog explains cloning, and its result opens the
            // editor on the action at the first selected index.
            if(selected.size() == 1) {
                taskHelper.onDialogResult(Dialogs.info(
                        activity, R.string.ml_clone, R.string.cloned_action_explanation),
                        result -> cloneActionAt(idNewAction, result)
                );
            }
            CollectionUtil.showToast(activity, BundleUtil.getString(R.string.x_cloned, activity, new Object[]{clonedFromAction.getActionName()}));
        }
        if(mode == null) {
            return;
        }
        mode.finish();
    }

    private void cloneActionAt(Integer idNewAction, TaskDialogResult result) throws Exception {
        // Opens the editor on the clone, pasted at the first selected index.
        selectAction(idNewAction, false);
    }

    /**
     * Installs the multi-select listener. Opening the mode disables the icon and a header image
     * and colours that image; closing resets move mode and re-enables both. Menu items route to
     * the batch methods, and in move mode checking a row moves the selection there instead of
     * toggling it.
     */
    private void setupMultiChoice() {
        actionList.setMultiChoiceModeListener(new MultiSelectListener(activity, actionAdapter, addActionButton, (ImageView)findViewById(R.id.image_left_one), (ImageView)findViewById(R.id.image_left_two)) {

            @Override
            public void onItemCheckedStateChanged(final ActionMode mode, int position, long id, boolean checked) {
                if (isMoveMode()) {
                    // The checked row becomes the move target for buildMoveActions.
                    taskHelper.runThen(buildMoveActions(position), () -> refreshAndFinish());
                } else super.onItemCheckedStateChanged(mode, position, id, checked);
            }

            private Unit refreshAndFinish() {
                refreshActions();
                MacroEditView.this.actionMode.finish();
                return Unit.INSTANCE;
            }

            @Override
            public boolean onCreateActionMode(final ActionMode mode, Menu menu){
                // The host is notified as selection starts, but only when the adapter reports
                // changes.
                if (actionAdapter.hasChanges()) {
                    notifyListener();
                }

                super.onCreateActionMode(mode, menu);
                vibrateOnLongPress();

                macroIcon.setClickable(false);
                MacroEditView.this.findViewById(R.id.image_left_one).setClickable(false);

                if(LockIconRes.isMaterial()) {
                    MacroEditView.this.findViewById(R.id.image_left_one).setBackgroundColor(ThemeUtils.getAccentColor(context));
                } else
                    MacroEditView.this.findViewById(R.id.image_left_one).setBackgroundColor(Color.RED);

                // Records the mode and its start time, so the first touches after opening are
                // ignored.
                setInActionMode(mode);
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                super.onDestroyActionMode(mode);
                MacroEditView.this.actionMode = null;
                setMoveMode(false);
                macroIcon.setClickable(true);
                MacroEditView.this.findViewById(R.id.image_left_one).setClickable(true);
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                switch(item.getItemId()) {
                    case 59:
                    case 60: {
                        // copy or delete
                        List<Integer> selected = actionAdapter.getSelectedIndices(true);
                        int top = taskHelper.getTopIndex(actionAdapter);
                        performBatchAction(mode, item.getItemId(), selected, top);
                        return true;
                    }
                    case 61: {
                        // Paste uses the checked positions, while copy and delete use
                        // getSelectedIndices.
                        List<Integer> selected = actionAdapter.getCheckedPositions();
                        int top = taskHelper.getTopIndex(actionAdapter);
                        pasteActions(mode, selected, top);
                        return true;
                    }
                    case 66: {
                        List<Integer> selected = actionAdapter.getCheckedPositions();
                        int top = taskHelper.getTopIndex(actionAdapter);
                        insertCopiedActions(mode, selected, top);
                        return true;
                    }
                    case 62: {
                        UiUtil.beforeToggleEnabled(activity);
                        for (TaskAction action : actionAdapter.getSelectedActions(true)) {
                            action.setEnabled(true);
                        }
                        mode.finish();
                        refreshActions();
                        return true;
                    }
                    case 63: {
                        UiUtil.beforeToggleEnabled(activity);
                        for (TaskAction action : actionAdapter.getSelectedActions(true)) {
                            action.setEnabled(false);
                        }
                        mode.finish();
                        refreshActions();
                        return true;
                    }
                    case 64:
                        selectAll(actionList);
                        return true;
                    case 65: {
                        List<Integer> selected = actionAdapter.getSelectedIndices(true);
                        // Negative insert code for the first selected row: row 2 gives -3, which
                        // onActivityResult inserts at index 2, before the selection.
                        int pos = -selected.get(0) - 1;
                        mode.finish();
                        editActionAt(pos);
                        return true;
                    }
                    case 72: {
                        setMoveMode(true);
                        mode.invalidate();
                        return true;
                    }
                    case 73: {
                        List<Integer> selected = actionAdapter.getSelectedIndices(true);
                        int top = taskHelper.getTopIndex(actionAdapter);
                        performBatchAction(mode, item.getItemId(), selected, top);
                        return true;
                    }
                    case 74: {
                        final List<Integer> selected = actionAdapter.getSelectedIndices(true);
                        // Runs off the UI thread because promptAndSave blocks while it asks for a
                        // name.
                        taskHelper.runInBackground(()-> {
                            promptAndSave(selected, mode);
                        });
                        return true;
                    }
                    case 75: {
                        taskHelper.addToFavourites(mode, actionAdapter);
                        return true;
                    }
                    case 76: {
                        taskHelper.addToLibrary(mode, actionAdapter);
                        return true;
                    }
                    default:
                        return false;
                }
            }

            // Asks for a name until it is non-empty, showing a toast after each empty one. If the
            // name passes checkTaskName, it creates an action for that task name, removes the
            // selected actions, and on the UI thread pastes the new action where the selection
            // was.
            private void promptAndSave(List<Integer> selected, ActionMode mode) {
                String name = null;
                while(TextUtils.isEmpty(name)) {
                    name = taskHelper.askTaskName().blockingGet();
                    if(TextUtils.isEmpty(name)) {
                        StringUtils.toast(R.string.f_need_name, MacroEditView.this.getContext());
                    }
                }
                NameCheckResult nameAvailability = taskHelper.checkTaskName(selected, name);
                if(nameAvailability.hasError()) {
                    StringUtils.showErrorDialog(nameAvailability.getErrorMessage(activity), activity);
                } else {
                    TaskAction taskAction = taskHelper.createActionForTask(name);
                    taskHelper.removeActions(selected);
                    taskHelper.runOnUi(() -> applyNewAction(taskAction, mode));
                }
            }

            private void applyNewAction(TaskAction taskAction, ActionMode mode) {
                setClipboardAndInsert(taskAction, mode);
            }

            // Replaces the shared clipboard with just this action, so later pastes reuse it as
            // well.
            public void setClipboardAndInsert(TaskAction taskAction, ActionMode mode) {
                clipboardActions = new TaskAction[1];
                clipboardActions[0] = taskAction;
                List<Integer> selectedPositions = actionAdapter.getCheckedPositions();
                pasteActions(mode, selectedPositions, taskHelper.getTopIndex(actionAdapter));
                mode.finish();
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu){
                super.prepareMenu(mode, menu, true);

                // prevent options menu from interfering
                MyActivity.closeOptionsMenu(activity);

                // Move mode offers only the move item, and with no context row the method returns
                // false. Otherwise it adds copy, delete, clone and create-task, paste items for a
                // single selection with a clipboard, and enable or disable by the context row's
                // state. Move, favourite, library and select-all are added only when their
                // conditions hold.
                if(isMoveMode()) {
                    // in move mode nothing else to offer
                    MenuUtil.addMoveItem(activity, 72, menu);
                } else if(contextPosition != -1) {
                    boolean narrowScreen = UiUtil.isNarrowScreen(activity);
                    MenuUtil.addCopyItem(activity, 59, menu);
                    MenuUtil.addDeleteItem(activity, 60, menu);
                    MenuUtil.addCloneItem(activity, 73, menu, narrowScreen);

                    MenuUtil.addCreateTaskItem(activity, 74, menu);

                    TaskAction actionAtContextMenu = (TaskAction) actionAdapter.getItem(contextPosition);

                    // Move appears here only in action edit mode 5 with more than one row.
                    if (Settings.getActionEditMode(activity) == 5 &&
                            getAdapter().getCount() > 1)
                        MenuUtil.addMoveItem(activity, 72, menu);

                    if (clipboardActions != null && isSingleSelection()) {
                        MenuUtil.addPasteItem(activity, 61, menu);
                        MenuUtil.addPasteAfterItem(activity, 66, menu);
                    }

                    if (actionAtContextMenu.isEnabled()) {
                        MenuUtil.addDisableItem(activity, 63, menu, !narrowScreen);
                    } else {
                        MenuUtil.addEnableItem(activity, 62, menu, !narrowScreen);
                    }

                    if (isSingleSelection())
                        menu.add(Menu.NONE, 65, 0, ResourceStrings.format(activity, R.string.ml_insert_new_action)).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

                    if(taskHelper.getFavouriteCandidate(actionAdapter) != null) {
                        MenuUtil.addFavouriteItem(activity, 75, menu);
                    }
                    if(taskHelper.getLibraryCandidate(actionAdapter) != null) {
                        MenuUtil.addLibraryItem(activity, 76, menu);
                    }

                    if(!getAdapter().areAllChecked())
                        MenuUtil.addSelectAllItem(activity, 64, menu);
                } else return false;

                return true;
            }

        });
    }

	/**
	 * Forwarded to the adapter; ignored before a task is open.
	 */
	public void setNextAction(int i) {
		if(actionAdapter != null)
			actionAdapter.setNextAction(i);
	}
	
	public void setCurrentAction(int i) {
		if(actionAdapter != null)
			actionAdapter.setCurrentAction(i);
	}

	/**
	 * Clears the runtime state of every action in the open task; with no task it does nothing.
	 */
	public void resetSelectedTask() {
		Task openTask = getSelected();
		if(openTask == null)
			return;
		openTask.resetActionStates();
	}

    /**
     * Anchors the search popup to the first visible row's type icon, 24 dp to the left, and fills
     * it with the previous search text.
     */
    private void showActionPopup() {
		View anchorForSearch = actionList.getChildAt(0).findViewById(R.id.action_type_icon);
		SearchPopup search = new SearchPopup(activity, searchText);
		search.setXOffset(0 - LockIconRes.dpToPx(24));

		search.setOnResult(this::onActionSearchSubmitted)
				.show(anchorForSearch, true);
	}

    /**
     * The search text is lowercased, and the previous position and text go to findAction so
     * repeating a search can move past the last hit. Cancelling leaves both unchanged.
     */
    private void onActionSearchSubmitted(SearchPopup searchOpt) {
		if (searchOpt.isCancelled()) return;
		String wantedText = searchOpt.getText().toLowerCase();
		Integer foundPosition = taskHelper.findAction(wantedText, lastSearchPosition, searchText);
		if(foundPosition != null) {
			actionList.setSelection(foundPosition);
			lastSearchPosition = foundPosition;
		} else {
			CollectionUtil.flashRes(getContext(), R.string.f_nothing_found);
		}
		searchText = wantedText;
	}

    /**
     * A host can save and restore the scroll position with this getter and setTopAction.
     */
    public int getTopAction() {
		return actionList.getFirstVisiblePosition();
	}

	public void setTopAction(int i) {
		actionList.setSelection(i);
	}

	/**
	 * With margins on, both side margins come from dimension resources; with margins off, both
	 * sides use 1 dp.
	 */
	private void applyListMargins() {
		int leftMargin, rightMargin;
		if(prefs.getBoolean("taskEditMargins", true)) {
			leftMargin = LockIconRes.getDimensionPx(context, R.dimen.content_side_margin_left);
			rightMargin = LockIconRes.getDimensionPx(context, R.dimen.content_side_margin_right);
		} else {
			leftMargin = LockIconRes.dpToPx(1);
			rightMargin = leftMargin;
		}
		DialogUtil.setMarginLeft(actionList, leftMargin);
		DialogUtil.setMarginRight(actionList, rightMargin);

	}

	public int getProjectId() {
		return projectId;
	}

	public void setProjectId(int projectId) {
		this.projectId = projectId;
	}
}
