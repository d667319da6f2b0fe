/*
 * Robolectric tests of the ListItemEdit screen, which receives a list item as a serialized bundle
 * under "item" along with a showSelect flag. Back returns RESULT_OK and the edited item under the
 * same key. Picking an icon or an action starts ImageSelect or ActionEdit; the tests then feed
 * back a result and read the field it filled. A plugin action whose plugin is absent starts
 * nothing and shows a toast instead. The help menu opens a bundled HTML page.
 */
package net.ixletro.android.taskerm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ListItemEditTest {
    private static ListItemEdit open(ListItem item, boolean showSelect) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ListItemEdit.class)
                .putExtra("item", item.getActionBundle(0).toBundle()).putExtra("showSelect", showSelect);
        return Robolectric.buildActivity(ListItemEdit.class, intent).setup().get();
    }

    private static ListItem back(ListItemEdit screen) {
        screen.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        return new ListItem(new ActionBundle(shadowOf(screen).getResultIntent().getBundleExtra("item")));
    }

    @Test
    public void editsLabelIconActionAndSelectedFlag() {
        ListItemEdit screen = open(new ListItem(), true);
        screen.editTexts[0].setText("Lights");
        // Edit text 0 holds the label and check box 3 holds the selected flag, as the item read
        // back after Back shows.
        screen.checkBoxes[3].setChecked(true);

        screen.onClick(screen.icons[1]);
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(ImageSelect.class.getName(), started.getComponent().getClassName());
        TaskIcon icon = new TaskIcon();
        icon.setIcon("ic_locked", false);
        shadowOf(screen).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("icon", icon.toBundle(0).toBundle()));

        screen.onClick(screen.chooseButtons[2]);
        started = shadowOf(screen).getNextStartedActivity();
        assertEquals(ActionEdit.class.getName(), started.getComponent().getClassName());
        TaskAction action = new TaskAction(547);
        // The chosen action comes back under "actisss", and its value field then shows the
        // action's description.
        shadowOf(screen).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("actisss", action.serialize(0).toBundle()));
        assertEquals(action.getDescription(screen.getResources(), false), screen.valueTexts[2].getText().toString());

        ListItem item = back(screen);
        assertEquals("Lights", item.getText());
        assertEquals("ic_locked", item.getIcon().getName());
        assertEquals(547, item.getAction().getCode());
        assertTrue(item.isChecked());
    }

    @Test
    public void hiddenSelectorKeepsTheFlagAndPluginActionsNeedTheirPlugin() {
        ListItem checked = new ListItem();
        checked.check();
        // With the selector hidden, an item that was already checked stays checked.
        assertTrue(back(open(checked, false)).isChecked());

        // Code 1500 is treated as a plugin action; with no plugin present, choosing it starts no
        // editor and shows the missing-plugin toast.
        checked.setAction(new TaskAction(1500));
        ListItemEdit screen = open(checked, false);
        screen.onClick(screen.chooseButtons[2]);
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertEquals(screen.getString(R.string.err_missing_plugin), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void helpFromTheMenuOpensTheHelpPage() {
        ListItemEdit screen = open(new ListItem(), false);
        // Menu item 4 opens this screen's help page in HTMLView; the page also has to exist in the
        // source assets.
        shadowOf(screen).clickMenuItem(4);
        Intent help = shadowOf(screen).getNextStartedActivity();
        HTMLView view = Robolectric.buildActivity(HTMLView.class, help).setup().get();
        WebView page = (WebView) ((ViewGroup) view.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("file:///android_asset/help/list_item_edit.html", shadowOf(page).getLastLoadedUrl());
        assertTrue(new File("src/main/assets/help/list_item_edit.html").isFile());

        // Menu item 3 asks for the help index page.
        shadowOf(screen).clickMenuItem(3);
        assertEquals("index.html", shadowOf(screen).getNextStartedActivity().getStringExtra("page"));
    }
}
