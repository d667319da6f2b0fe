/*
 * getView builds each row anew from the task's action at that position, with the display toggles
 * read by reloadSettings deciding what shows. Selection lives in a sorted set of positions that
 * the action-mode methods add to, read and clear. The popup menu on each row hands the chosen
 * operation and position to the listener, which does the work. moveAction reorders the task itself
 * and marks the adapter changed until refresh, and the current and next action indices tint the
 * number of their rows.
 */
package net.ixletro.android.taskerm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * The task editor's rows, one per action: its number, type icon, name (or label) and what its
 * args are set to, as the display toggles say. It keeps which rows are selected in action mode.
 */
public class ActionAdapter extends BaseAdapter {
    /**
     * Alpha 0x66, about 40%, lets the row show through the tint behind the number.
     */
    private static final int COLOUR_CURRENT = 0x6643A047;
    private static final int COLOUR_NEXT = 0x66FFB300;

    /**
     * Not final, since release sets these to null.
     */
    private Context context;
    private Task task;
    private MacroEditView.ActionSelectionListener listener;
    /**
     * Sorted, so selections come out in ascending order, and a position checked twice is held
     * once.
     */
    private final TreeSet<Integer> checked = new TreeSet<>();
    private boolean changed = false;
    /**
     * -1 matches no position, so no row is tinted until one is set.
     */
    private int currentAction = -1;
    private int nextAction = -1;

    private boolean showLabels, showNumbers, showArgLabels, showTypeIcons, showLoopMarkers;

    /**
     * Reads the display toggles once here; later changes need another call to reloadSettings.
     */
    public ActionAdapter(Context context, ListDragHelper dragHelper, Task task, MacroEditView.ActionSelectionListener listener) {
        this.context = context;
        this.task = task;
        this.listener = listener;
        reloadSettings();
    }

    // the display toggles, as Settings.togglePref writes them
    public void reloadSettings() {
        SharedPreferences prefs = CollectionUtil.getPrefs(context);
        // Labels, numbers, arg labels and type icons show unless turned off; loop markers show
        // only once turned on.
        showLabels = prefs.getBoolean("taskEditActionLabels", true);
        showNumbers = prefs.getBoolean("taskEditActionNumbers", true);
        showArgLabels = prefs.getBoolean("taskEditArgLabels", true);
        showTypeIcons = prefs.getBoolean("taskEditTypeIcon", true);
        showLoopMarkers = prefs.getBoolean("taskEditLoopMarkers", false);
    }

    /**
     * After this getCount reports 0, so the list shows no rows.
     */
    public void release() {
        context = null;
        task = null;
        listener = null;
    }

    @Override
    public int getCount() {
        return task == null ? 0 : task.getActionCount();
    }

    @Override
    public Object getItem(int position) {
        return task.getAction(position);
    }

    // a row's id is the index of its action
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Every view in the row is set below, so a recycled row keeps nothing from the action it
        // showed before.
        View row = convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.action_row, parent, false);
        TaskAction action = task.getAction(position);
        Resources res = context.getResources();

        TextView number = row.findViewById(R.id.action_number);
        // Rows are numbered from 1: position 0 shows "1".
        number.setText(String.valueOf(position + 1));
        CollectionUtil.setVisible(number, showNumbers);
        // The current action's tint wins when one position is both current and next.
        number.setBackgroundColor(position == currentAction ? COLOUR_CURRENT : position == nextAction ? COLOUR_NEXT : Color.TRANSPARENT);
        CollectionUtil.setVisible(row.findViewById(R.id.action_type_icon), showTypeIcons);

        // The label is used only when labels are shown and the action has one; otherwise the
        // action's name.
        String name = showLabels && action.hasLabel() ? action.getLabel() : action.getActionName();
        ((TextView) row.findViewById(R.id.action_name)).setText(loopMarkers(position) + name);
        // With arg labels each arg's prefix goes before its text; without, ", " goes between
        // texts, so texts A and B give "A, B". An arg with no text is skipped, leaving no stray
        // comma.
        StringBuilder args = new StringBuilder();
        for (int i = 0; i < action.getArgCount(); i++) {
            TaskAction.ArgPair arg = action.describeArg(res, i, showArgLabels);
            if (arg != null && !TextUtils.isEmpty(arg.getText()))
                args.append(showArgLabels ? arg.getPrefix() : args.length() > 0 ? ", " : "").append(arg.getText());
        }
        TextView argsView = row.findViewById(R.id.action_args);
        // Trimming drops whitespace at the ends, such as that from a prefix.
        argsView.setText(args.toString().trim());
        // With no arg text added the line is hidden rather than left empty.
        CollectionUtil.setVisible(argsView, args.length() > 0);
        // Disabled actions are drawn at half opacity.
        row.setAlpha(action.isEnabled() ? 1f : 0.5f);

        // Set on each bind, so a recycled row's button acts on the position it shows now.
        row.findViewById(R.id.action_menu).setOnClickListener(v -> showRowMenu(v, position));
        return row;
    }

    // one mark for each For loop the action is in
    private String loopMarkers(int position) {
        // With markers off the prefix is empty and the name shows unchanged; an action inside two
        // enclosing actions of code 39 gets two marks.
        StringBuilder marks = new StringBuilder();
        if (showLoopMarkers) {
            for (TaskAction open : task.getEnclosingActions(position, true, false, false)) {
                if (open.getCode() == 39)
                    marks.append("\u21bb ");
            }
        }
        return marks.toString();
    }

    // what a row offers outside action mode
    private void showRowMenu(View anchor, int position) {
        // Item ids 0 to 4 are what the switch below maps to the listener's calls.
        PopupMenu menu = new PopupMenu(context, anchor);
        menu.getMenu().add(0, 0, 0, R.string.ml_copy);
        menu.getMenu().add(0, 1, 0, R.string.ml_delete);
        menu.getMenu().add(0, 2, 0, R.string.ml_clone);
        // Paste entries are offered only while there is something to paste.
        if (listener.hasClipboard()) {
            menu.getMenu().add(0, 3, 0, R.string.ml_paste);
            menu.getMenu().add(0, 4, 0, R.string.ml_paste_after);
        }
        menu.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case 0: listener.copyAt(position); break;
                case 1: listener.deleteAt(position); break;
                case 2: listener.cloneAt(position); break;
                case 3: listener.pasteAt(position); break;
                // Id 4, paste after, is the only other id added.
                default: listener.insertCopyAt(position);
            }
            // Returning true marks the click as handled.
            return true;
        });
        menu.show();
    }

    /**
     * Selection is by row position; setting a position twice, or clearing one not set, changes
     * nothing.
     */
    public void setChecked(int position, boolean check) {
        if (check)
            checked.add(position);
        else
            checked.remove(position);
    }

    public void clearChecked() {
        checked.clear();
    }

    public boolean hasCheckedItems() {
        return !checked.isEmpty();
    }

    public boolean areAllChecked() {
        // All are checked when the set holds as many positions as there are rows.
        return checked.size() == getCount();
    }

    // ascending; with asActions, the indices of the rows' actions rather than the rows'
    public List<Integer> getSelectedIndices(boolean asActions) {
        // getItemId returns the position, so both choices give the same numbers here.
        List<Integer> indices = new ArrayList<>();
        for (int position : checked)
            indices.add(asActions ? (int) getItemId(position) : position);
        return indices;
    }

    public List<Integer> getCheckedPositions() {
        return getSelectedIndices(false);
    }

    public Iterable<TaskAction> getSelectedActions(boolean asActions) {
        List<TaskAction> actions = new ArrayList<>();
        // Reads the task's actions in the ascending order of the selected indices.
        for (int index : getSelectedIndices(asActions))
            actions.add(task.getAction(index));
        return actions;
    }

    // whether the rows were rearranged here since the last refresh, unknown to the editor's host
    public boolean hasChanges() {
        return changed;
    }

    public void moveAction(int fromPos, int toPos) {
        // The row positions are turned into action indices through getItemId, which here are the
        // same.
        task.moveAction((int) getItemId(fromPos), (int) getItemId(toPos));
        // Stays true until refresh clears it.
        changed = true;
        notifyDataSetChanged();
    }

    public void refresh(boolean staySelected) {
        // With staySelected the checked positions are kept as they are, even if rows moved.
        if (!staySelected)
            checked.clear();
        changed = false;
        notifyDataSetChanged();
    }

    // the action running now, and the one to run next, are marked
    public void setCurrentAction(int index) {
        // Passing -1 clears the mark; the list redraws so the tint moves at once.
        currentAction = index;
        notifyDataSetChanged();
    }

    public void setNextAction(int index) {
        nextAction = index;
        notifyDataSetChanged();
    }
}
