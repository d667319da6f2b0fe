package net.ixletro.android.taskerm;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * A list of ListItems, checked ones ticked. Tapping an item ticks or unticks it, and runs the tap
 * task and the item's own action with %item_index (1-based) and %item_label.
 */
public class ListElement extends BackColourElement {
    private final ArrayList<ListItem> items = new ArrayList<>();
    private Bundle vars;

    public ListElement(ElementType type, ActionBundle b) {
        super(type, b);
        for (int i = 0; b.containsKey(ActionBundle.indexedKey("it", i)); i++)
            items.add(new ListItem(b.getBundle(ActionBundle.indexedKey("it", i))));
    }

    @Override
    public ActionBundle toBundle(int flags) {
        ActionBundle b = super.toBundle(flags);
        for (int i = 0; i < items.size(); i++)
            b.putBundle(ActionBundle.indexedKey("it", i), items.get(i).getActionBundle(flags));
        return b;
    }

    @Override
    protected View makeView(Context context) {
        ListView list = new ListView(context);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        return list;
    }

    // an AdapterView takes no click listener: taps come per item
    @Override
    void bindEvents(TaskStoreView lookup) {
        if (isPreview())
            return;
        ((ListView) view).setOnItemClickListener((parent, v, position, id) -> {
            ListItem item = items.get(position);
            if (item.isChecked())
                item.uncheck();
            else
                item.check();
            fireEvent(TAP, item.hasAction() ? new TaskAction[] { item.getAction() } : null,
                    new SceneVar("%item_index", String.valueOf(position + 1)),
                    new SceneVar("%item_label", item.getText()));
        });
    }

    @Override
    public void updateView(Context context, Bundle vars) {
        this.vars = vars;
        super.updateView(context, vars);
        refreshLayout();
    }

    // fills the list again from the items
    public void refreshLayout() {
        if (view == null)
            return;
        ListView list = (ListView) view;
        ArrayList<String> labels = new ArrayList<>();
        for (ListItem item : items)
            labels.add(expand(list.getContext(), item.getText(), vars));
        list.setAdapter(new ArrayAdapter<>(list.getContext(), android.R.layout.simple_list_item_multiple_choice, labels));
        for (int i = 0; i < items.size(); i++)
            list.setItemChecked(i, items.get(i).isChecked());
    }

    // a list shows its items itself, never through a child scene
    public Scene getChildScene() {
        return null;
    }
}
