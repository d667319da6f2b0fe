package net.ixletro.android.taskerm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RadioListDialogTest {
    private final ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
    private final Activity activity = controller.get();
    private final List<Message> messages = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper(), m -> messages.add(Message.obtain(m)));

    private RadioListDialog dialog(String... items) {
        return RadioListDialog.newInstanceWithTitle(handler, "Pick").setItems(items);
    }

    private AlertDialog show(RadioListDialog d) {
        d.show(activity);
        idle();
        return (AlertDialog) d.getDialog();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view))
            return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    static AbsListView list(AlertDialog d) {
        return find(d.getWindow().getDecorView(), AbsListView.class);
    }

    private static View row(AbsListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static void click(AbsListView list, int position) {
        list.performItemClick(row(list, position), position, list.getAdapter().getItemId(position));
        idle();
    }

    private Message last() {
        return messages.get(messages.size() - 1);
    }

    @Test
    public void showsIconsDetailsAndColoursAndHandsOnThePick() {
        RadioListDialog d = RadioListDialog.newInstanceWithTitle(handler, "Pick")
                .setItemsWithIconList(Arrays.asList("Alpha", "Beta"), Arrays.asList(new TaskIcon(activity.getResources(), R.drawable.ic_locked), null))
                .setDetails(new String[] { "first", "" })
                .setColors(new int[] { Color.RED, Color.BLUE });
        AlertDialog shown = show(d);
        AbsListView list = list(shown);

        View first = row(list, 0), second = row(list, 1);
        TextView title = first.findViewById(android.R.id.text1), detail = first.findViewById(android.R.id.text2);
        assertEquals("Alpha", title.getText().toString());
        assertEquals(Color.RED, title.getCurrentTextColor());
        assertEquals("first", detail.getText().toString());
        assertEquals(View.VISIBLE, detail.getVisibility());
        assertEquals(View.VISIBLE, first.findViewById(R.id.icon).getVisibility());
        // no icon: the space stays so the text lines up; an empty detail is hidden
        assertEquals(View.INVISIBLE, second.findViewById(R.id.icon).getVisibility());
        assertEquals(View.GONE, second.findViewById(android.R.id.text2).getVisibility());

        click(list, 1);
        assertEquals(1, last().what);
        assertEquals("Beta", last().getData().getString("text"));
        assertEquals(1, last().getData().getInt("index"));
        assertEquals("Pick", last().getData().getString("title"));
        assertFalse(shown.isShowing());
    }

    @Test
    public void sortedItemsKeepTheirDetailsAndReportTheOriginalIndex() {
        RadioListDialog d = dialog("b", "c", "a").setDetails(new String[] { "db", "dc", "da" }).sortItems(null, null);
        AbsListView list = list(show(d));
        View first = row(list, 0);
        assertEquals("a", ((TextView) first.findViewById(android.R.id.text1)).getText().toString());
        assertEquals("da", ((TextView) first.findViewById(android.R.id.text2)).getText().toString());

        click(list, 0);
        assertEquals("a", last().getData().getString("text"));
        assertEquals(2, last().getData().getInt("index"));

        // a set with a null in it: the null is left out, the rest sorted
        RadioListDialog fromSet = RadioListDialog.newInstanceWithTitle(handler, "Set")
                .setItemsFromSet(new HashSet<>(Arrays.asList("z", null, "y")));
        list = list(show(fromSet));
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("y", list.getAdapter().getItem(0).toString());
    }

    @Test
    public void filterComesOnByItselfAtThirtyItems() {
        String[] items = new String[30];
        for (int i = 0; i < items.length; i++)
            items[i] = "item " + i;
        assertNull(find(show(dialog(Arrays.copyOf(items, 29))).getWindow().getDecorView(), EditText.class));

        AlertDialog shown = show(dialog(items));
        EditText filter = find(shown.getWindow().getDecorView(), EditText.class);
        assertNotNull(filter);
        filter.setText("M 2");
        AbsListView list = list(shown);
        // "item 2" and "item 20".."item 29"
        assertEquals(11, list.getAdapter().getCount());
        click(list, 1);
        assertEquals("item 20", last().getData().getString("text"));
        assertEquals(20, last().getData().getInt("index"));

        // Done on the keyboard picks the first row that passes the filter
        shown = show(dialog(items));
        filter = find(shown.getWindow().getDecorView(), EditText.class);
        filter.setText("29");
        filter.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
        assertEquals(29, last().getData().getInt("index"));
    }

    @Test
    public void buttonsLongClicksAndCancelReachTheHandler() {
        AlertDialog shown = show(dialog("a", "b").setPositiveText("Yes").setNegativeText("No").setNeutralText("Maybe"));
        shown.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals(5, last().what);
        assertFalse(last().getData().containsKey("text"));

        shown = show(dialog("a", "b").setLongClicks(-1, false));
        AbsListView list = list(shown);
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, 1), 1, 1);
        idle();
        assertEquals(2, last().what);
        assertEquals("b", last().getData().getString("text"));
        assertTrue(shown.isShowing());

        shown.cancel();
        idle();
        assertEquals(99, last().what);
    }

    @Test
    public void gridModeShowsTheItemsAndTakesClicks() {
        RadioListDialog d = dialog("a", "b", "c", "d");
        d.getArguments().putInt("noCols", 2);
        AbsListView grid = list(show(d));
        assertTrue(grid instanceof GridView);
        assertEquals(4, grid.getAdapter().getCount());

        click(grid, 3);
        assertEquals(1, last().what);
        assertEquals("d", last().getData().getString("text"));
    }

    @Test
    public void itemsIconsAndDetailsSurviveRecreation() {
        show(RadioListDialog.newInstanceWithTitle(handler, "Pick")
                .setItemsWithIconList(Arrays.asList("b", "a"), Arrays.asList(new TaskIcon(activity.getResources(), R.drawable.ic_locked), null))
                .setDetails(new String[] { "db", "da" })
                .sortItems(null, null));
        controller.recreate();
        idle();

        RadioListDialog again = (RadioListDialog) controller.get().getFragmentManager().findFragmentByTag("radio");
        AbsListView list = list((AlertDialog) again.getDialog());
        View first = row(list, 0);
        assertEquals("a", ((TextView) first.findViewById(android.R.id.text1)).getText().toString());
        assertEquals("da", ((TextView) first.findViewById(android.R.id.text2)).getText().toString());
        assertEquals(View.INVISIBLE, first.findViewById(R.id.icon).getVisibility());
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.icon).getVisibility());
    }
}
