/*
 * Follows one touch gesture through handleTouch: a down on a visible type icon remembers the row,
 * a move past the touch slop starts the drag and swaps the add button's image for a bin, and the
 * up restores it and reports the drop. init must run before handleTouch or attach, which use the
 * views and listener it stores; release clears them.
 */
package net.ixletro.android.taskerm;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;

/**
 * Drags a list row by its type icon: dropped on another row it goes there, dropped on the bin
 * (the add button, which shows a bin while a row is dragged) it is deleted. Also shows whether
 * the list can scroll further up or down.
 */
public class ListDragHelper {
    public interface DragListener {
        // id is the row dropped on, -1 for none
        void onDropAction(DropArea area, int id);
    }

    public enum DropArea { DropBin, List }

    /**
     * Static, so isActive reports a drag in any helper.
     */
    private static boolean dragging = false;

    private String tag;
    private ImageView bin;
    private View bottomTools, bottomBarShadow;
    private ImageView scrollUp, scrollDown;
    private boolean showScrollIndicators;
    private DragListener listener;
    private boolean enabled = true;
    private int touchSlop;
    /**
     * Row pressed on its type icon, else -1; a drag starts only when this is set.
     */
    private int downPosition = -1;
    private int dragPosition = -1;
    private float downY;
    private Drawable binRestore;

    public static boolean isActive(Activity activity) {
        return dragging;
    }

    public void init(Context context, String tag, ListView list, ImageView addButton, View bottomTools, View bottomBarShadow,
                     View headerBarBottom, boolean horizontal, boolean showScrollIndicators, ImageView scrollUp, ImageView scrollDown,
                     View extraDropView, DragListener listener) {
        this.tag = tag;
        this.bin = addButton;
        this.bottomTools = bottomTools;
        this.bottomBarShadow = bottomBarShadow;
        this.showScrollIndicators = showScrollIndicators;
        this.scrollUp = scrollUp;
        this.scrollDown = scrollDown;
        this.listener = listener;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setup(Context context, ListView list, boolean enabled, String caller) {
        this.enabled = enabled;
        Log.debug(tag, caller + ": drag " + (enabled ? "on" : "off"));
    }

    // the bottom bar with the add button, when it is shown
    public void configure(ListView list, boolean showBottomBar, boolean animate) {
        CollectionUtil.setVisible(bottomTools, showBottomBar);
        CollectionUtil.setVisible(bottomBarShadow, showBottomBar);
    }

    public void attach(Context context, ListView list) {
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int state) {
            }

            @Override
            public void onScroll(AbsListView view, int first, int visible, int total) {
                // -1 asks about rows above the top, 1 about rows below, so each arrow shows only
                // while there is more to scroll that way.
                CollectionUtil.setVisible(scrollUp, showScrollIndicators && view.canScrollVertically(-1));
                CollectionUtil.setVisible(scrollDown, showScrollIndicators && view.canScrollVertically(1));
            }
        });
    }

    public int getDragPosition() {
        return dragPosition;
    }

    /**
     * A press on a row's type icon that then moves starts a drag; the row is dropped where the
     * press ends. True while the event belongs to a drag.
     */
    public boolean handleTouch(Activity activity, ListView list, boolean inActionMode, MotionEvent event) {
        if (!enabled)
            return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A press off the icon leaves -1, so a plain scroll never starts a drag.
                downPosition = onTypeIcon(list, event) ? list.pointToPosition((int) event.getX(), (int) event.getY()) : -1;
                downY = event.getY();
                return false;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && downPosition != -1 && Math.abs(event.getY() - downY) > touchSlop)
                    startDrag(list, event);
                return dragging;
            case MotionEvent.ACTION_UP:
                if (!dragging)
                    return false;
                // dragPosition is not cleared here, so the listener can still read the dragged
                // row.
                stopDrag();
                // The bin is tested first, so a drop over it deletes whatever row lies beneath;
                // off every row pointToPosition gives INVALID_POSITION (-1), the listener's
                // "none".
                if (isOver(bin, event))
                    listener.onDropAction(DropArea.DropBin, -1);
                else
                    listener.onDropAction(DropArea.List, list.pointToPosition((int) event.getX(), (int) event.getY()));
                return true;
            // A cancelled gesture ends the drag without telling the listener, so nothing moves.
            case MotionEvent.ACTION_CANCEL:
                stopDrag();
                return false;
        }
        return dragging;
    }

    private boolean onTypeIcon(ListView list, MotionEvent event) {
        int position = list.pointToPosition((int) event.getX(), (int) event.getY());
        if (position == AbsListView.INVALID_POSITION)
            return false;
        // Subtracting the first visible position turns the adapter position into a child index.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        View icon = row.findViewById(R.id.action_type_icon);
        // Only presses left of the icon's right edge, measured from the row's left, count.
        return icon.getVisibility() == View.VISIBLE && event.getX() - row.getLeft() < icon.getRight();
    }

    private void startDrag(ListView list, MotionEvent event) {
        dragging = true;
        dragPosition = downPosition;
        // the press no longer counts as a click or the start of a long press
        MotionEvent cancel = MotionEvent.obtain(event);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        list.onTouchEvent(cancel);
        cancel.recycle();
        binRestore = bin.getDrawable();
        bin.setImageResource(R.drawable.ic_delete);
    }

    private void stopDrag() {
        // Restores only after a drag ran, so the button's own image stays otherwise.
        if (dragging)
            bin.setImageDrawable(binRestore);
        dragging = false;
        downPosition = -1;
    }

    private static boolean isOver(View view, MotionEvent event) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        float x = event.getRawX() - at[0];
        float y = event.getRawY() - at[1];
        // Raw coordinates are screen-based; e.g. raw x 520 with the view at 500 and width 48 gives
        // 20, inside. A hidden bin never counts.
        return view.isShown() && x >= 0 && y >= 0 && x < view.getWidth() && y < view.getHeight();
    }

    public void release() {
        stopDrag();
        // stopDrag runs first because it still needs bin to restore its image.
        bin = null;
        bottomTools = null;
        bottomBarShadow = null;
        scrollUp = null;
        scrollDown = null;
        listener = null;
    }
}
