/*
 * Increments a per-message counter kept in shared preferences on each counted call and shows the
 * message only on the call where that counter equals the chosen threshold. Tips go out as a toast
 * with the title prepended, while warnings use a message dialog, which needs an Activity context.
 */
package net.ixletro.android.taskerm;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

// shows tips and warnings once a per-message counter reaches a given value
public class TipDialogHelper {
	/**
	 * Indexed by dialogType, so only 0 and 1 are valid values.
	 */
	private static final int [] dialogTitleIds =
		new int [] { R.string.tip_dialog_title,
					 R.string.warning_dialog_title};

	public static boolean showTipAfter(final Context context, 
									  final int dialogType,
									  final int msgId,
									  final int showAfterCount) 
	{
		return showDialogCounted(context, true, dialogType, msgId, showAfterCount);
	}

	public static boolean showTipOnce(final Context context, 
									  final int msgId) 
	{
		// Uses the dialog path rather than the toast, with type 0 and a threshold of 1, so it
		// shows on the first counted call only.
		return showWarningAfter(context, 0, msgId, 1);
	}

	public static boolean showWarningAfter(final Context context, 
										  final int dialogType,
										  final int msgId,
										  final int showAfterCount) 
	{
		return showDialogCounted(context, false, dialogType, msgId, showAfterCount);
	}

	// suppress a particular dialog forever
	public static void suppressDialog(final Context context, final int msgId)
	{
		// Storing Integer.MAX_VALUE means the next counted call wraps the counter to
		// Integer.MIN_VALUE, far below any positive threshold.
		context.getSharedPreferences(PrefKeys.PREFS_NAME, 0).edit()
			.putInt(getCounterKey(context, msgId), Integer.MAX_VALUE)
			.commit();
	}

	/**
	 * True as soon as the counter key exists, which any counted call also creates, not only
	 * suppressDialog.
	 */
	public static boolean isSuppressed(final Context context, final int msgId)
	{
		final String counterKey = getCounterKey(context, msgId);
		final SharedPreferences prefs = context.getSharedPreferences(PrefKeys.PREFS_NAME, 0);
		return prefs.contains(counterKey);
	}

	private static boolean showDialogCounted(final Context context, 
											 final boolean toast,
											 final int dialogType,
											 final int msgId,
											 final int showAfterCount) 
	{
		boolean shown = false;

		// Type 0 is counted only while tips are enabled; any other type is always counted.
		if (dialogType != 0 || com.fenvolia.taskerm.util.TipUtil.shouldShowTips(context)) {
			final String counterKey = getCounterKey(context, msgId);
			final SharedPreferences prefs = context.getSharedPreferences(PrefKeys.PREFS_NAME, 0);
			int count = prefs.getInt(counterKey, 0);
			count++;
			prefs.edit()
				.putInt(counterKey, count)
				.commit();

			if (count == showAfterCount) {
				final int titleId = dialogTitleIds[dialogType];
				final String text = ResourceStrings.getResourceString(context.getResources(), msgId);
				final String title = ResourceStrings.getString(context, titleId);

				if (toast)
					CollectionUtil.showToast(context, title + "\n\n" + text);
				else
					DialogUtil.showMessage((Activity) context, titleId, text);

				shown = true;
			}
		}
		return shown;
	}

	/**
	 * The key combines the localized tip title with a hash of the localized message, so a change
	 * of language or message text starts a fresh count.
	 */
	public static String getCounterKey(final Context context, final int msgId) {
		return ResourceStrings.getString(context, R.string.tip_dialog_title) +
			String.valueOf(CollectionUtil.hashOf(ResourceStrings.getString(context, msgId)));
	}
}
