/*
 * Tests the radio list dialog fragment shown over a plain activity. Picks come back through a
 * Handler whose callback keeps a copy of each Message in last, and the tests read the what code
 * and data Bundle from that copy. Helpers find the list view in the dialog's window, build a row
 * through the adapter and click it. The cases cover rendering of icons, details and colours,
 * sorting that keeps original indexes, sets with a null, the filter field that appears at thirty
 * items, grid mode, long clicks, the neutral button and cancel.
 */
package net.ixletro.android.taskerm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class RadioListDialogTest {
    private final ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
    private Message last;
    /**
     * The Looper recycles a message after dispatching it, so a copy is kept. The copy is never
     * null, so the callback returns true and marks every message as handled.
     */
    private final Handler handler = new Handler(Looper.getMainLooper(), m -> (last = Message.obtain(m)) != null);

    private RadioListDialog dialog(String... items) {
        return RadioListDialog.newInstanceWithTitle(handler, "Pick").setItems(items);
    }

    private RadioListDialog withIcons() {
        // The two items are "b", with a drawable icon, and "a", with none.
        return RadioListDialog.newInstanceWithTitle(handler, "Pick").setItemsWithIconList(Arrays.asList("b", "a"),
                Arrays.asList(new TaskIcon(controller.get().getResources(), R.drawable.ic_locked), null));
    }

    private AlertDialog show(RadioListDialog d) {
        // Idling after show lets the fragment transaction commit, so getDialog returns the shown
        // dialog.
        d.show(controller.get());
        idle();
        return (AlertDialog) d.getDialog();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * This is a depth-first search that checks the view itself before its children and returns the
     * first view of the given type, or null if there is none. The loop test stops at once for
     * views that are not ViewGroups.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view))
            return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null)
                return found;
        }
        return null;
    }

    static AbsListView list(AlertDialog d) {
        return find(d.getWindow().getDecorView(), AbsListView.class);
    }

    private static View row(AbsListView list, int position) {
        // Passing a null convertView makes the adapter build a fresh row for the position, which
        // is enough for reading its texts and visibility.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private Bundle click(AbsListView list, int position) {
        // The click passes the position and the adapter's id. The idle call then delivers the
        // handler message, so last holds this pick.
        list.performItemClick(row(list, position), position, list.getAdapter().getItemId(position));
        idle();
        return last.getData();
    }

    @Test
    public void showsIconsDetailsAndColoursAndHandsOnThePick() {
        // The details and colours arrays line up with the items by position: "b" gets "first" in
        // red, and "a" gets "" in blue.
        AlertDialog shown = show(withIcons().setDetails(new String[] { "first", "" }).setColors(new int[] { Color.RED, Color.BLUE }));
        AbsListView list = list(shown);
        View first = row(list, 0), second = row(list, 1);
        assertEquals("b", text(first, android.R.id.text1));
        assertEquals(Color.RED, ((TextView) first.findViewById(android.R.id.text1)).getCurrentTextColor());
        assertEquals("first", text(first, android.R.id.text2));
        assertEquals(View.VISIBLE, first.findViewById(R.id.icon).getVisibility());
        // no icon: the space stays so the text lines up; an empty detail is hidden
        assertEquals(View.INVISIBLE, second.findViewById(R.id.icon).getVisibility());
        assertEquals(View.GONE, second.findViewById(android.R.id.text2).getVisibility());

        // A plain click sends what 1 with the item's text and index, then closes the dialog.
        Bundle picked = click(list, 1);
        assertEquals(1, last.what);
        assertEquals("a", picked.getString("text"));
        assertEquals(1, picked.getInt("index"));
        assertFalse(shown.isShowing());
    }

    @Test
    public void sortedItemsKeepTheirDetailsAndReportTheOriginalIndex() {
        // Sorting "b", "c", "a" puts "a" first with its own detail "da", and the pick reports
        // "a"'s original index, 2.
        AbsListView list = list(show(dialog("b", "c", "a").setDetails(new String[] { "db", "dc", "da" }).sortItems(null, null)));
        assertEquals("da", text(row(list, 0), android.R.id.text2));
        Bundle picked = click(list, 0);
        assertEquals("a", picked.getString("text"));
        assertEquals(2, picked.getInt("index"));

        // a set with a null in it: the null is left out, the rest sorted
        list = list(show(RadioListDialog.newInstanceWithTitle(handler, "Set").setItemsFromSet(new HashSet<>(Arrays.asList("z", null, "y")))));
        // The null is left out, so two rows remain, and they are sorted, so "y" comes first.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("y", list.getAdapter().getItem(0).toString());
    }

    @Test
    public void filterComesOnByItselfAtThirtyItems() {
        String[] items = new String[30];
        for (int i = 0; i < items.length; i++)
            items[i] = "item " + i;
        // With 29 items the dialog has no EditText, so the filter field appears only from 30
        // items.
        assertNull(find(show(dialog(Arrays.copyOf(items, 29))).getWindow().getDecorView(), EditText.class));

        AlertDialog shown = show(dialog(items));
        EditText filter = find(shown.getWindow().getDecorView(), EditText.class);
        // The filter matches a substring without regard to case, so "M 2" matches the "m 2" in
        // "item 2" and in "item 20" to "item 29", making 11 rows. Row 1 is "item 20", and its pick
        // reports the original index, 20.
        filter.setText("M 2");
        // "item 2" and "item 20".."item 29"
        assertEquals(11, list(shown).getAdapter().getCount());
        assertEquals(20, click(list(shown), 1).getInt("index"));

        // Done on the keyboard picks the first row that passes the filter
        filter = find(show(dialog(items)).getWindow().getDecorView(), EditText.class);
        filter.setText("29");
        // "29" is found only in "item 29", so Done picks it and the pick reports index 29.
        filter.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
        assertEquals(29, last.getData().getInt("index"));

        // in a grid too; with no row passing, Done picks nothing
        RadioListDialog grid = dialog(items);
        // Setting noCols in the arguments before showing makes the list a grid.
        grid.getArguments().putInt("noCols", 2);
        filter = find(show(grid).getWindow().getDecorView(), EditText.class);
        filter.setText("28");
        filter.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
        assertEquals(28, last.getData().getInt("index"));
        filter = find(show(dialog(items)).getWindow().getDecorView(), EditText.class);
        filter.setText("none");
        // last is cleared first, so if it is still null afterwards, Done sent no message.
        last = null;
        filter.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
        assertNull(last);
    }

    @Test
    public void buttonsLongClicksCancelAndGridMode() {
        AlertDialog shown = show(dialog("a", "b").setPositiveText("Yes").setNeutralText("Maybe").setLongClicks(-1, false));
        AbsListView list = list(shown);
        // A long click on row 1 sends what 2 with the text "b", and the dialog stays open.
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, 1), 1, 1);
        idle();
        assertEquals(2, last.what);
        assertEquals("b", last.getData().getString("text"));
        assertTrue(shown.isShowing());
        // The neutral button sends what 5 with no item text, and cancelling sends what 99.
        shown.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals(5, last.what);
        assertFalse(last.getData().containsKey("text"));
        shown = show(dialog("a"));
        shown.cancel();
        idle();
        assertEquals(99, last.what);

        RadioListDialog d = dialog("a", "b", "c", "d");
        d.getArguments().putInt("noCols", 2);
        AbsListView grid = list(show(d));
        // With two columns the list is a GridView, and clicking position 3 picks "d".
        assertTrue(grid instanceof GridView);
        assertEquals("d", click(grid, 3).getString("text"));
    }
}
