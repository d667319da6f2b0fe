/*
 * Keeps the raw item lines and the selected index, both saved in its bundle. updateView expands
 * variables in a copy of each line for display, then sets the stored selection on the spinner. The
 * listener stores a new position and fires the change event. The stored items stay unexpanded, so
 * %new_val and getValue give the raw line.
 */
package net.ixletro.android.taskerm;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

/**
 * A choice of items, one a line in the saved text. Choosing another item runs the change task
 * with its label in %new_val.
 */
public class SpinnerElement extends BackColourElement {
    private final String[] items;
    private int selected;

    public SpinnerElement(ElementType type, ActionBundle b) {
        super(type, b);
        // No "items" key gives no items; split drops trailing empty strings, so "a\nb\n" gives two
        // items.
        items = b.containsKey("items") ? b.getString("items").split("\n") : new String[0];
        selected = b.getInt("sel", 0);
    }

    @Override
    public ActionBundle toBundle(int flags) {
        ActionBundle b = super.toBundle(flags);
        b.putString("items", String.join("\n", items));
        b.putInt("sel", selected);
        return b;
    }

    @Override
    protected View makeView(Context context) {
        Spinner spinner = new Spinner(context, Spinner.MODE_DROPDOWN);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                // A selection equal to the stored index, such as the one updateView sets, runs no
                // task.
                if (position != selected) {
                    selected = position;
                    fireEvent(CHANGE, null, new SceneVar("%new_val", items[position]));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        return spinner;
    }

    // an AdapterView takes no click listener, so only the change event is bound
    @Override
    void bindEvents(TaskStoreView lookup) {
    }

    // false for an index outside the items
    public boolean selectIndex(Context context, int index) {
        // Only the stored index changes; the view shows it at the next updateView.
        if (index < 0 || index >= items.length)
            return false;
        selected = index;
        return true;
    }

    @Override
    public void updateView(Context context, Bundle vars) {
        super.updateView(context, vars);
        if (view == null)
            return;
        Spinner spinner = (Spinner) view;
        String[] shown = new String[items.length];
        for (int i = 0; i < items.length; i++)
            shown[i] = expand(context, items[i], vars);
        // A new adapter each time, so labels follow the current variables.
        spinner.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, shown));
        spinner.setSelection(selected);
    }

    // the chosen item's label
    @Override
    public String getValue(Context context) {
        // With no items, the default index 0 is out of range and gives null.
        return selected < items.length ? items[selected] : null;
    }

    @Override
    public String getMaxValue(Context context) {
        return String.valueOf(items.length);
    }
}
