package net.ixletro.android.taskerm;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads, saves and searches an action's sub-actions, and holds the list the action editor works
 * on.
 */
public class SubActionList {
    /**
     * Where an editor's list of sub-actions comes from when the action has none yet.
     */
    public interface Source {
        List<SubAction> getItems(Context context);
    }

    private List<SubAction> items;

    public SubActionList(Context context, Source source) {
        items = source.getItems(context);
    }

    public void setItems(List<SubAction> items) {
        this.items = items;
    }

    public List<SubAction> getItems() {
        return items;
    }

    /**
     * Whether the action bundle holds a list, even an empty one.
     */
    public static boolean hasSubActions(ActionBundle bundle) {
        return bundle.containsKey("subn");
    }

    /**
     * Entries are "sub0", "sub1" ...; a MenuEntry bundle gives a MenuEntry.
     */
    public static void load(ActionBundle bundle, List<SubAction> into) {
        for (int i = 0; i < bundle.getInt("subn"); i++) {
            ActionBundle b = bundle.getBundle(ActionBundle.indexedKey("sub", i));
            into.add("MenuEntry".equals(b.getTypeName()) ? new MenuEntry(b) : new SubAction(b));
        }
    }

    public static void save(List<SubAction> items, ActionBundle bundle, int version) {
        bundle.putInt("subn", items.size());
        for (int i = 0; i < items.size(); i++)
            bundle.putBundle(ActionBundle.indexedKey("sub", i), items.get(i).toBundle(version));
    }

    /**
     * The search results of the sub-actions' own actions; null when none matches.
     */
    public static List<FeatureType> search(Resources res, FeatureSource filter, List<SubAction> items) {
        List<FeatureType> found = new ArrayList<>();
        for (SubAction item : items) {
            FeatureType f = item.getAction() == null ? null : item.getAction().buildUserActions(res, filter);
            if (f != null)
                found.add(f);
        }
        return found.isEmpty() ? null : found;
    }
}
