/*
 * Checks the UI lock dialog: entering the code stored in preferences under "lcD", the growing wait
 * after wrong codes, and the icon shown for each LockState. Results reach the test through a
 * Handler whose message what codes collect in messages: 1 for a wrong code, 0 for the right one
 * and 99 from the wait dialog's button. The lock and unlock state is read through static methods,
 * so the first test enables the lock again at its end.
 */
package net.ixletro.android.taskerm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// instrumented, so that the dialog's clock is the one the test advances
@Config(instrumentedPackages = "net.ixletro.android.taskerm")
@RunWith(RobolectricTestRunner.class)
public class UiLockDialogFragmentTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<Integer> messages = new ArrayList<>();
    /**
     * Messages are posted to the main looper, so each step idles it before the list is read.
     */
    private final Handler handler = new Handler(Looper.getMainLooper(), m -> messages.add(m.what));

    private AlertDialog show() {
        UiLockDialogFragment f = UiLockDialogFragment.newInstance(activity, handler);
        f.attach(activity);
        // Idling lets the fragment create and show its dialog before getDialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) f.getDialog();
    }

    private void enter(AlertDialog d, String code) {
        EditText box = d.findViewById(android.R.id.edit);
        box.setText(code);
        // The Done action submits the code, as the keyboard would.
        box.onEditorAction(EditorInfo.IME_ACTION_DONE);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void acceptsTheRightCodeAndBacksOffWrongOnes() {
        CollectionUtil.getPrefs(activity).edit().putString("lcD", "1234").commit();
        // enableLock together with a stored code makes the lock active.
        UiLockDialogFragment.enableLock("test");
        assertTrue(UiLockDialogFragment.isLockActive(activity));

        AlertDialog d = show();
        enter(d, "0000");
        enter(d, "1111");
        // Each wrong code sends 1 and a toast, and the lock stays on.
        assertEquals(Arrays.asList(1, 1), messages);
        assertEquals(activity.getString(R.string.err_bad_ui_lock_code), ShadowToast.getTextOfLatestToast());
        assertTrue(UiLockDialogFragment.isLockActive(activity));

        // two failures mean 2 * 2 seconds; a second on, the next dialog only says to wait
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        d = show();
        // The wait is 2 seconds per failure, 4 here, passed to the message as a long.
        assertEquals(activity.getString(R.string.dc_lock_code_backoff, 4L), shadowOf(d).getMessage().toString());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // This button sends 99 rather than checking a code.
        assertEquals(Integer.valueOf(99), messages.get(2));

        // 4 seconds after the last failure the wait is over, so the right code sends 0 and
        // unlocks.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        enter(show(), "1234");
        assertEquals(Integer.valueOf(0), messages.get(3));
        assertTrue(UiLockDialogFragment.isUnlocked());
        assertFalse(UiLockDialogFragment.isLockActive(activity));
        // Enables the static lock again for later tests.
        UiLockDialogFragment.enableLock("test");
    }

    @Test
    public void lockStateSetsTheIconAndItsAlpha() {
        // getLockState maps four flags to a state; these calls give LockedImplicit, Unlocked and
        // NoLock.
        assertEquals(UiLockDialogFragment.LockState.LockedImplicit, UiLockDialogFragment.getLockState(false, true, true, false));
        assertEquals(UiLockDialogFragment.LockState.Unlocked, UiLockDialogFragment.getLockState(true, false, true, true));
        assertEquals(UiLockDialogFragment.LockState.NoLock, UiLockDialogFragment.getLockState(false, false, true, false));

        ImageView v = new ImageView(activity);
        // LockedImplicit shows the locked icon at half alpha.
        UiLockDialogFragment.applyLockState(activity, v, false, true, true, false);
        assertEquals(View.VISIBLE, v.getVisibility());
        assertEquals(0.5f, v.getAlpha(), 0);
        assertEquals(R.drawable.ic_locked, shadowOf(v.getDrawable()).getCreatedFromResId());

        // Unlocked shows the open icon at full alpha, and NoLock hides the view.
        UiLockDialogFragment.applyLockState(activity, v, true, false, false, false);
        assertEquals(1f, v.getAlpha(), 0);
        assertEquals(R.drawable.ic_unlocked, shadowOf(v.getDrawable()).getCreatedFromResId());

        UiLockDialogFragment.applyLockState(activity, v, false, false, true, false);
        assertEquals(View.GONE, v.getVisibility());
    }
}
