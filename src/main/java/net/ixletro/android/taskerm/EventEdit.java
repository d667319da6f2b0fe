package net.ixletro.android.taskerm;

import android.app.Activity;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.LinearLayout;

// screen editing an event's arguments, one text field per argument
public class EventEdit extends Activity {
    // the saved values, keyed by argument index
    private final Bundle args = new Bundle();
    private LinearLayout argsLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        argsLayout = new LinearLayout(this);
        argsLayout.setOrientation(LinearLayout.VERTICAL);
        setContentView(argsLayout);
    }

    private EditText argView(int index) {
        while (argsLayout.getChildCount() <= index) {
            argsLayout.addView(new EditText(this));
        }
        return (EditText) argsLayout.getChildAt(index);
    }

    // shows the saved values again
    public void refreshArgs(int[] indexes) {
        for (int index : indexes) {
            argView(index).setText(args.getString(String.valueOf(index)));
        }
    }

    // saves what the fields show
    public void updateArgs(int[] indexes) {
        for (int index : indexes) {
            args.putString(String.valueOf(index), argView(index).getText().toString());
        }
    }
}
