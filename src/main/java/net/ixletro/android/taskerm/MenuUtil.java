/*
 * Adds the task editor's items to a Menu through one helper that loads each label by string
 * resource and decides whether the item may sit in the action bar; every public method fixes the
 * label and, for most, that choice.
 */
package net.ixletro.android.taskerm;

import android.app.Activity;
import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;

// the task editor's menu items, each added under the id its caller gives
public class MenuUtil {
    /**
     * Menu.NONE for group and order puts items in the order they are added; true asks for the
     * action bar only if there is room, false keeps the item in the overflow menu.
     */
    private static void add(Context context, Menu menu, int id, int labelRes, boolean showAsAction) {
        menu.add(Menu.NONE, id, Menu.NONE, ResourceStrings.getString(context, labelRes))
                .setShowAsAction(showAsAction ? MenuItem.SHOW_AS_ACTION_IF_ROOM : MenuItem.SHOW_AS_ACTION_NEVER);
    }

    public static void addSearchItem(Activity activity, int id, Menu menu) { add(activity, menu, id, R.string.ml_search, true); }
    /**
     * Takes any Context, not only an Activity like the others, and always goes to the overflow.
     */
    public static void addTaskPropertiesItem(Context context, int id, Menu menu) { add(context, menu, id, R.string.ml_task_properties, false); }
    public static void addMoveItem(Activity activity, int id, Menu menu) { add(activity, menu, id, R.string.ml_move, true); }
    public static void addCopyItem(Activity activity, int id, Menu menu) { add(activity, menu, id, R.string.ml_copy, true); }
    public static void addDeleteItem(Activity activity, int id, Menu menu) { add(activity, menu, id, R.string.ml_delete, true); }
    /**
     * Create task, paste after, favourites, library and select all always go to the overflow.
     */
    public static void addCreateTaskItem(Activity activity, int id, Menu menu) { add(activity, menu, id, R.string.ml_create_task, false); }
    public static void addPasteItem(Activity activity, int id, Menu menu) { add(activity, menu, id, R.string.ml_paste, true); }
    public static void addPasteAfterItem(Activity activity, int id, Menu menu) { add(activity, menu, id, R.string.ml_paste_after, false); }
    public static void addFavouriteItem(Activity activity, int id, Menu menu) { add(activity, menu, id, R.string.ml_add_to_favourites, false); }
    public static void addLibraryItem(Activity activity, int id, Menu menu) { add(activity, menu, id, R.string.ml_add_to_library, false); }
    public static void addSelectAllItem(Activity activity, int id, Menu menu) { add(activity, menu, id, R.string.ml_select_all, false); }

    // on a narrow screen the clone item goes into the overflow
    public static void addCloneItem(Activity activity, int id, Menu menu, boolean narrow) { add(activity, menu, id, R.string.ml_clone, !narrow); }

    /**
     * Here the caller chooses whether the item may show in the action bar.
     */
    public static void addDisableItem(Activity activity, int id, Menu menu, boolean showAsAction) { add(activity, menu, id, R.string.ml_disable, showAsAction); }
    public static void addEnableItem(Activity activity, int id, Menu menu, boolean showAsAction) { add(activity, menu, id, R.string.ml_enable, showAsAction); }
}
