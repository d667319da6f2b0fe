package net.ixletro.android.taskerm;

import android.content.Context;
import android.view.View;
import android.widget.EditText;

/**
 * A text that the user types; finishing with the keyboard's action runs its change task with the
 * text in %new_val.
 */
public class TextEditElement extends TextElement {
    public TextEditElement(ElementType type, ActionBundle b) {
        super(type, b);
    }

    @Override
    protected View makeView(Context context) {
        EditText edit = new EditText(context);
        edit.setSingleLine();
        edit.setOnEditorActionListener((v, actionId, event) -> {
            text = v.getText().toString();
            fireEvent(CHANGE, null, new SceneVar("%new_val", text));
            return false;
        });
        return edit;
    }

    // inserts at the caret, or at the end when there is no view yet
    public void setCaretText(String caretText) {
        if (view == null) {
            text += caretText;
            return;
        }
        EditText edit = (EditText) view;
        int at = Math.max(edit.getSelectionStart(), 0);
        edit.getText().insert(at, caretText);
        text = edit.getText().toString();
    }
}
