/*
 * Prompts for the UI lock code, keeps a process-wide unlocked flag and makes the user wait longer
 * after each wrong code. onCreateDialog shows either a wait message or a hidden single-line code
 * box. checkCode compares the entry with the stored code, clears the static enabled flag on
 * success, counts failures otherwise and reports each outcome to the handler. The static helpers
 * map lock flags to a LockState whose ordinal indexes the alpha and icon tables.
 */
package net.ixletro.android.taskerm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvolia.taskerm.dialog.DialogExt;
import com.fenvolia.taskerm.util.Callback;
import com.fenvolia.taskerm.util.TextBoxResult;

public class UiLockDialogFragment extends TextBoxDialogFragment
{
	/**
	 * Indexed by LockState ordinal: NoLock is invisible, explicit states are fully opaque and
	 * implicit states half transparent. Both tables must follow any change to the enum order.
	 */
	private static final float [] alphas = new float [] { 0, 1, 0.5F, 1, 0.5F };
	// -1 is no icon
	private static final int [] icons = new int [] { -1, R.attr.iconLocked, R.attr.iconLocked, R.attr.iconUnlocked, R.attr.iconUnlocked };
	/**
	 * Process-wide lock flag, written by enableLock and disableLock and volatile so other threads
	 * see the change. failCount and lastFailTime are static as well, so the wait carries across
	 * dialog instances.
	 */
	private static volatile boolean enabled = true;
	private static int failCount = 0;
	private static long lastFailTime = 0;

	public enum LockState { NoLock, Locked, LockedImplicit, Unlocked, UnlockedImplicit };

	public UiLockDialogFragment() {}

	@SuppressLint("ValidFragment")
	public UiLockDialogFragment(final Handler callbackHandler) {
		super(callbackHandler);
	}

	/**
	 * Stores the prompt, text box flags and button labels as arguments; onCreateDialog reads the
	 * positive label back from pos.
	 */
	public static UiLockDialogFragment newInstance(final Context context, Handler handler) {
		UiLockDialogFragment frag = new UiLockDialogFragment(handler);

		final Bundle b = new Bundle();
		b.putString("title", ResourceStrings.getString(context, R.string.dt_code_prompt));
		b.putInt("flags", FLAG_SINGLE_LINE | FLAG_HIDE_TEXT | FLAG_DONE_ACTION | FLAG_SHOW_KEYBOARD);
		b.putString("pos", ResourceStrings.getString(context, R.string.button_label_ok));
		b.putString("neg", ResourceStrings.getString(context, R.string.button_label_cancel));

		frag.setArguments(b);
		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		super.restoreArgs(savedInstanceState);

		Activity activity = getActivity();

		AlertDialog.Builder b = new AlertDialog.Builder(activity);

		// The wait is failCount squared in seconds: after 3 wrong codes it is 9 s, and 4 s after
		// the last failure the message shows (9000 - 4000) / 1000 + 1 = 6 seconds left.
		final long code_retry_seconds = failCount * failCount;  // to retry after 
		final long code_retry_ms = code_retry_seconds * 1000;   // to retry after 
		final long now = System.currentTimeMillis();
		final long check_interval_ms = now - lastFailTime;

		TextBoxResult codeBox = null;

		if (failCount > 0 && check_interval_ms < code_retry_ms) {
			final long remains = (code_retry_ms - check_interval_ms) / 1000 + 1;

			b.setTitle(ResourceStrings.getString(activity, R.string.word_error));
			b.setMessage(ResourceStrings.getString(activity, R.string.dc_lock_code_backoff, remains));
			b.setPositiveButton(R.string.button_label_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Message 99 reports that the wait message was dismissed with OK; checkCode
					// sends 0 for a correct code and 1 for a wrong one.
					handler.sendEmptyMessage(99);
				}
			});

		} else {
			setupBuilder(b);
			codeBox = createTextBox(savedInstanceState, textBoxConfig);
			final TextView tv = codeBox.getTextView();
			b.setView(wrapTextBox(tv, null));
			prepareTextBox(tv);

			// the OK button checks the code the same way as the keyboard's done action
			b.setPositiveButton(getArguments().getString("pos"), (dialog, which) -> {
				checkCode(tv, null);
			});

			finishBuilder(b);
		}

		AlertDialog d = b.create();

		if (codeBox != null) {
			Callback<Dialog> dcb = codeBox.getDialogCallback();
			if (dcb != null)
				dcb.call(d);

			final TextView tv = codeBox.getTextView();

			// The editor listener is attached after create because it needs the built dialog to
			// dismiss on a correct code.
			tv.setOnEditorActionListener( (v, actionId, event) -> {
				return checkCode(tv, d, v, actionId, event);
			});
		}
		return d;
	}

	/**
	 * Only the keyboard's done action is consumed and checked; other actions return false so the
	 * view handles them.
	 */
	private boolean checkCode(final TextView tv, final AlertDialog d, final TextView v, final int actionId, final KeyEvent event) {
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			checkCode(tv, d);
			return true;
		}
		return false;
	}

	/**
	 * A match disables the lock for the whole process and resets the wait. A miss clears the box
	 * and records the failure time and count that the next onCreateDialog uses.
	 */
	private void checkCode(final TextView tv, final AlertDialog d) {
		final String enteredCode = CollectionUtil.getText(tv);

		if (enteredCode.equals(getLockCode(getActivity()))) {
			disableLock("dialog correct code entered");
			failCount = 0;
			lastFailTime = 0;
			handler.sendEmptyMessage(0);
			DialogExt.dismiss(d, false);
		} else {
			CollectionUtil.showErrorToast(getActivity(), R.string.err_bad_ui_lock_code);
			tv.setText("");
			handler.sendEmptyMessage(1);
			lastFailTime = System.currentTimeMillis();
			failCount++;
		}
	}

	/**
	 * Reads the code from the lcD preference; an absent code reads as empty, which hasLockCode
	 * treats as no code.
	 */
	private static String getLockCode(final Context context) {
		return 	CollectionUtil.getPrefs(context).getString("lcD", "");
	}

	public static boolean isUnlocked() { return !isEnabled(); }

	public static boolean isEnabled() { return enabled; }

	public static boolean isLockActive(final Context context) {
		return
			isEnabled() &&  // true by default
			hasLockCode(context) &&    // false on new install
			UiLockSettings.of(context).isEnabled();
	}

	public static boolean isLockOnAppExit(final Context context) {
		return isEnabled() && CollectionUtil.getPrefs(context).getBoolean("lae", false);
	}

	public static boolean shouldShowLock(final Context context) {
		return isEnabled() && hasLockCode(context);
	}

	public static void enableLock(final String why) {
		enabled = true;
		Log.info("UILockDialogFragment", "locking: " + why);
	}

	public static void disableLock(final String why) { 
		enabled = false;
		Log.info("UILockDialogFragment", "unlocking: " + why);
	}

	public static boolean hasLockCode(final Context context) {
		return getLockCode(context).length() > 0;
	}

	/**
	 * With the lock ignored or no code stored, a locked item shows as Unlocked or
	 * UnlockedImplicit, otherwise as Locked or LockedImplicit. locked takes precedence over
	 * implicit, and neither flag set gives NoLock.
	 */
	public static LockState getLockState(final boolean locked, 
										 final boolean implicit,
										 final boolean hasLockCode,
										 final boolean ignoreLock)
	{
		LockState ls;

		if (ignoreLock || !hasLockCode) {
			if (locked) 
				ls = LockState.Unlocked;
			else if (implicit)
				ls = LockState.UnlockedImplicit;
			else 
				ls = LockState.NoLock;
		} 
		else {
			if (locked) 
				ls = LockState.Locked;
			else if (implicit) 
				ls = LockState.LockedImplicit;
			else 
				ls = LockState.NoLock;
		}

		return ls;
	}

	public static void applyLockIcon(final Context ctx, 
									 final ImageView v, 
									 final LockState ls) 
	{
		// NoLock hides the view and so never looks up the -1 icon entry.
		if (ls == LockState.NoLock) {
			v.setVisibility(View.GONE);
		} else {
			v.setImageResource(LockIconRes.resolveAttr(ctx, UiLockDialogFragment.getIconRes(ctx, ls)));
			v.setAlpha(getAlpha(ls));
			v.setVisibility(View.VISIBLE);
		}
	}

	public static void applyLockState(final Context ctx, 
									  final ImageView v,
									  final boolean locked,
									  final boolean implicit,
									  final boolean hasLockCode,
									  final boolean ignoreLock)
	{
		applyLockIcon(ctx, v, getLockState(locked, implicit, hasLockCode, ignoreLock));
	}

	public static float getAlpha(final LockState ls) {
		return alphas[ls.ordinal()];
	}

	public static int getIconRes(final Context ctx, final LockState ls) {
		return icons[ls.ordinal()];
	}

	@Override
	public void attach(Activity activity) { attachWithTag(activity, "uilock"); }
}
