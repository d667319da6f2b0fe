/*
 * Checks TipDialogHelper's counted tips and warnings. A tip under counter 0 shows as a toast once
 * the counter reaches the given count and then stops. A warning under counter 1 shows as a dialog,
 * and a warning whose title was suppressed never shows.
 */
package net.ixletro.android.taskerm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;



import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TipDialogHelperTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void tipShowsOnceWhenCounterReachesN() {
        // The first call only counts; the second reaches 2 and shows the toast, with the tip
        // heading, a blank line and the text.
        assertFalse(TipDialogHelper.showTipAfter(context, 0, R.string.warning_dialog_title, 2));
        assertTrue(TipDialogHelper.showTipAfter(context, 0, R.string.warning_dialog_title, 2));
        assertEquals("Tip\n\nWarning", ShadowToast.getTextOfLatestToast());
        // Once shown, later calls return false.
        assertFalse(TipDialogHelper.showTipAfter(context, 0, R.string.warning_dialog_title, 2));
    }

    @Test
    public void warningShowsDialogAndSuppressedNeverShows() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // With count 1 the first call shows the dialog; an Activity is needed to host the
        // AlertDialog.
        assertTrue(TipDialogHelper.showWarningAfter(activity, 1, R.string.tip_dialog_title, 1));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());

        // Suppression is keyed by the string resource, so the same counter shows nothing for that
        // title.
        TipDialogHelper.suppressDialog(activity, R.string.app_name);
        assertTrue(TipDialogHelper.isSuppressed(activity, R.string.app_name));
        assertFalse(TipDialogHelper.showWarningAfter(activity, 1, R.string.app_name, 1));
    }
}
