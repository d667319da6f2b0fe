package net.ixletro.android.taskerm;

/**
 * Items picked in a selection screen: parallel string arrays "names" and "values" of its result
 * bundle.
 */
public class SelectedItems {
    private final String[] names;
    private final String[] values;

    public SelectedItems(BundleData data) {
        names = data.bundle.getStringArray("names");
        values = data.bundle.getStringArray("values");
    }

    public int getCount() {
        return names.length;
    }

    public String getName(int i) {
        return names[i];
    }

    public String getValue(int i) {
        return values[i];
    }
}
