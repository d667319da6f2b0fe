/*
 * Builds a focusable PopupWindow that holds a single-line EditText and opens it under an anchor
 * with show. Both ways of closing it end in the dismiss listener, which hands the popup to the
 * result callback. The callback reads isCancelled and getText, and the editor listener clears
 * cancelled before it dismisses.
 */
package net.ixletro.android.taskerm;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.fenvolia.taskerm.util.Callback;

/**
 * A one-line search box that drops down from an anchor. The keyboard's search action submits the
 * text; any other way of closing it leaves it cancelled. The result callback runs either way.
 */
public class SearchPopup {
    private final EditText box;
    private final PopupWindow popup;
    /**
     * Starts true, so a dismissal by outside touch or Back reports a cancel.
     */
    private boolean cancelled = true;
    private int xOffset = 0;
    private Callback<SearchPopup> onResult;

    public SearchPopup(final Activity activity, final String initialText) {
        box = new EditText(activity);
        box.setSingleLine(true);
        box.setMinEms(12);
        box.setHint(android.R.string.search_go);
        box.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        box.setText(initialText);
        box.selectAll();

        // The last argument makes the window focusable, so the box can take keyboard input.
        popup = new PopupWindow(box, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setBackgroundDrawable(new ColorDrawable(ThemeUtils.getColour(activity, android.R.attr.colorBackground, "SearchPopup")));
        popup.setOnDismissListener(() -> {
            if (onResult != null)
                onResult.call(this);
        });

        box.setOnEditorActionListener((v, actionId, event) -> {
            // Any editor action counts as a submit, whatever its actionId.
            cancelled = false;
            popup.dismiss();
            return true;
        });
    }

    public void setXOffset(final int xOffset) {
        this.xOffset = xOffset;
    }

    /**
     * Returns this so it can be chained after the constructor; it must be set before the popup is
     * dismissed.
     */
    public SearchPopup setOnResult(final Callback<SearchPopup> onResult) {
        this.onResult = onResult;
        return this;
    }

    public void show(final View anchor, final boolean showKeyboard) {
        // Set before showAsDropDown so the keyboard mode applies when the window opens.
        if (showKeyboard)
            popup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        popup.showAsDropDown(anchor, xOffset, 0);
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public String getText() {
        return CollectionUtil.getText(box);
    }
}
