package net.ixletro.android.taskerm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.AbsListView;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PickerScreensTest {
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // the row with this text in the picker's icon grid, clicked; the screen's result
    private static Intent pickIcon(int flags, String label) {
        ImageSelect screen = Robolectric.buildActivity(ImageSelect.class,
                ImageSelect.createIntent(RuntimeEnvironment.getApplication(), flags)).setup().get();
        idle();
        AlertDialog dialog = (AlertDialog) ((RadioListDialog) screen.getFragmentManager().findFragmentByTag("radio")).getDialog();
        AbsListView grid = RadioListDialogTest.list(dialog);
        ListAdapter adapter = grid.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i).toString().equals(label)) {
                grid.performItemClick(null, i, adapter.getItemId(i));
                idle();
                assertTrue(screen.isFinishing());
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
        app.applicationInfo = new ApplicationInfo();
        app.applicationInfo.packageName = app.packageName;
        app.applicationInfo.nonLocalizedLabel = "Notes";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(app);

        TaskIcon builtIn = ImageSelect.getResult(pickIcon(ImageSelect.FLAG_BUILT_IN, "ic_locked"));
        assertTrue(builtIn.isBuiltIn());
        assertEquals("ic_locked", builtIn.getName());

        assertNull(pickIcon(ImageSelect.FLAG_BUILT_IN, "Notes"));
        TaskIcon appIcon = ImageSelect.getResult(pickIcon(ImageSelect.FLAG_APPS, "Notes"));
        assertEquals("com.example.notes", appIcon.getDescription());
        assertFalse(appIcon.isBuiltIn());

        // "no icon" is a result without an icon
        assertNull(ImageSelect.getResult(pickIcon(ImageSelect.FLAG_APPS, RuntimeEnvironment.getApplication().getString(R.string.word_none))));
    }

    @Test
    public void fileSelectBrowsesFromItsStartDirAndReturnsThePath() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "browse");
        new File(dir, "sub").mkdirs();
        new File(dir, "sub/notes.txt").createNewFile();

        Intent intent = FileSelect.createIntent(RuntimeEnvironment.getApplication(), null, dir.getPath(), FileSelect.Callback.File, "Pick", true, true);
        FileSelect screen = Robolectric.buildActivity(FileSelect.class, intent).setup().get();
        idle();
        // "..", then "sub/"; picking a directory opens it
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(new File(dir, "sub/notes.txt").getPath(), shadowOf(screen).getResultIntent().getStringExtra("path"));
        assertEquals("f", shadowOf(screen).getResultIntent().getStringExtra("type"));

        intent = FileSelect.createIntent(RuntimeEnvironment.getApplication(), null, dir.getPath(), FileSelect.Callback.Dir, null, true, true);
        screen = Robolectric.buildActivity(FileSelect.class, intent).setup().get();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(dir.getPath(), shadowOf(screen).getResultIntent().getStringExtra("path"));
        assertEquals("d", shadowOf(screen).getResultIntent().getStringExtra("type"));

        // cancelled: no result
        screen = Robolectric.buildActivity(FileSelect.class, intent).setup().get();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        idle();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
    }
}
