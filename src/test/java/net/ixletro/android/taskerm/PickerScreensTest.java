/*
 * Drives two picker activities from start to result. ImageSelect is started with flags that choose
 * which icon sources it lists; pickIcon clicks the row with a given label in its radio-list grid
 * and returns the result intent, which ImageSelect.getResult turns back into a TaskIcon.
 * FileSelect is started on a temporary tree: item clicks open directories and pick files, while
 * the positive button picks the current directory, and each result carries a path and a one-letter
 * type.
 */
package net.ixletro.android.taskerm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.AbsListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PickerScreensTest {
    private final Activity context = Robolectric.buildActivity(Activity.class).get();

    // the screen's result after a click on the grid's row with this label; null for no such row
    private Intent pickIcon(int flags, String label) {
        // Setup runs the activity through its lifecycle, and idling lets the dialog fragment
        // tagged "radio" show before the test looks for it.
        ImageSelect screen = Robolectric.buildActivity(ImageSelect.class, ImageSelect.createIntent(context, flags)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog's list view is found with RadioListDialogTest's search of the window's views.
        AbsListView grid = RadioListDialogTest.list((AlertDialog) ((RadioListDialog) screen.getFragmentManager().findFragmentByTag("radio")).getDialog());
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // A row is matched by the string of its adapter item, and the first match is clicked.
            if (grid.getAdapter().getItem(i).toString().equals(label)) {
                grid.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                // A matched click has to finish the screen with RESULT_OK before its result intent
                // is returned.
                assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
                return shadowOf(screen).getResultIntent();
            }
        }
        return null;
    }

    @Test
    public void imageSelectOffersBuiltInAndAppIconsPerItsFlags() {
        PackageInfo app = new PackageInfo();
        app.packageName = "com.example.notes";
        // Installing this package is what puts "com.example.notes" into the list when the apps
        // flag is given.
        shadowOf(context.getPackageManager()).installPackage(app);

        TaskIcon builtIn = ImageSelect.getResult(pickIcon(ImageSelect.FLAG_BUILT_IN, "ic_locked"));
        assertTrue(builtIn.isBuiltIn());
        assertEquals("ic_locked", builtIn.getName());
        // With only the built-in flag, no row shows the app's package, so no pick is made.
        assertNull(pickIcon(ImageSelect.FLAG_BUILT_IN, "com.example.notes"));
        // An app icon's description is its package name.
        assertEquals("com.example.notes", ImageSelect.getResult(pickIcon(ImageSelect.FLAG_APPS, "com.example.notes")).getDescription());
        // "no icon" is a result without an icon
        assertNull(ImageSelect.getResult(pickIcon(ImageSelect.FLAG_APPS, context.getString(R.string.word_none))));
    }

    private FileSelect browse(File dir, FileSelect.Callback callback) {
        // The screen starts at dir's path in the given callback mode, titled "Pick".
        Intent intent = FileSelect.createIntent(context, null, dir.getPath(), callback, "Pick", true, true);
        FileSelect screen = Robolectric.buildActivity(FileSelect.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    @Test
    public void fileSelectBrowsesFromItsStartDirAndReturnsThePath() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "browse");
        new File(dir, "sub").mkdirs();
        // The tree is browse/sub/notes.txt, so "browse" lists "..", then "sub/", and "sub" lists
        // "..", then "notes.txt".
        new File(dir, "sub/notes.txt").createNewFile();

        // "..", then "sub/"; picking a directory opens it
        FileSelect screen = browse(dir, FileSelect.Callback.File);
        // The first click, on item 1, opens "sub/". The second click, on item 1 of the new list,
        // picks notes.txt.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(new File(dir, "sub/notes.txt").getPath(), shadowOf(screen).getResultIntent().getStringExtra("path"));
        // A picked file gives the type "f".
        assertEquals("f", shadowOf(screen).getResultIntent().getStringExtra("type"));

        screen = browse(dir, FileSelect.Callback.Dir);
        // In directory mode the positive button returns the directory being shown, here the start
        // directory, with the type "d".
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(dir.getPath(), shadowOf(screen).getResultIntent().getStringExtra("path"));
        assertEquals("d", shadowOf(screen).getResultIntent().getStringExtra("type"));
    }
}
