package net.ixletro.android.taskerm;

import android.app.Activity;
import android.graphics.Color;
import android.view.ActionMode;
import android.view.Menu;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.List;

/**
 * The action mode of a list of actions: keeps the adapter's selection in step with the list's,
 * and the row the mode is about. The subclass fills the menu and carries out its items.
 */
public abstract class MultiSelectListener implements AbsListView.MultiChoiceModeListener {
    private final ActionAdapter adapter;
    private final ImageView imageLeftOne;
    private boolean moveMode = false;
    // the row the menu is about: the first one selected, -1 while none is
    public int contextPosition = -1;

    public MultiSelectListener(Activity activity, ActionAdapter adapter, ImageView addButton, ImageView imageLeftOne, ImageView imageLeftTwo) {
        this.adapter = adapter;
        this.imageLeftOne = imageLeftOne;
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
        adapter.setChecked(position, checked);
        List<Integer> selected = adapter.getCheckedPositions();
        if (!selected.contains(contextPosition))
            contextPosition = selected.isEmpty() ? -1 : selected.get(0);
        mode.invalidate();
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        contextPosition = -1;
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        adapter.clearChecked();
        contextPosition = -1;
        imageLeftOne.setBackgroundColor(Color.TRANSPARENT);
    }

    // a fresh menu, under the number of rows selected
    public void prepareMenu(ActionMode mode, Menu menu, boolean showCount) {
        menu.clear();
        if (showCount)
            mode.setTitle(String.valueOf(adapter.getCheckedPositions().size()));
    }

    public boolean isMoveMode() {
        return moveMode;
    }

    public void setMoveMode(boolean moveMode) {
        this.moveMode = moveMode;
    }

    public void selectAll(ListView list) {
        for (int i = 0; i < adapter.getCount(); i++)
            list.setItemChecked(i, true);
    }

    public ActionAdapter getAdapter() {
        return adapter;
    }

    public boolean isSingleSelection() {
        return adapter.getCheckedPositions().size() == 1;
    }
}
