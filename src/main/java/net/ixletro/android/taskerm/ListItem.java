/*
 * Holds one list entry's label, icon, optional tap action and checked state, and saves them to an
 * ActionBundle and restores them from one under the same keys: label, icon, action and checked.
 */
package net.ixletro.android.taskerm;

/**
 * One entry of a list: a label, an icon, an optional action to run when it is tapped, and a
 * checked state.
 */
public class ListItem {
    private String text = "";
    private TaskIcon icon = new TaskIcon();
    /**
     * Null means tapping runs no item action; hasAction tests for it.
     */
    private TaskAction action = null;
    private boolean checked = false;

    public ListItem() {
    }

    public ListItem(ActionBundle b) {
        text = b.getString("label");
        icon = new TaskIcon(b.getBundle("icon"));
        ActionBundle actionBundle = b.getBundle("action");
        // A bundle with no action key leaves action null, which matches getActionBundle leaving
        // that key out.
        if (actionBundle != null)
            action = new TaskAction(actionBundle);
        checked = b.getBoolean("checked", false);
    }

    public ActionBundle getActionBundle(int version) {
        ActionBundle b = new ActionBundle("ListItem", 1);
        b.putString("label", text);
        b.putBundle("icon", icon.toBundle(version));
        // Written only when set, so a round trip keeps a missing action missing.
        if (action != null)
            b.putBundle("action", action.serialize(version));
        b.putBoolean("checked", checked);
        return b;
    }

    public String getText() { return text; }
    public void setText(String text) { this.text = text; }

    public TaskIcon getIcon() { return icon; }
    public void setIcon(TaskIcon icon) { this.icon = icon; }

    public TaskAction getAction() { return action; }
    public boolean hasAction() { return action != null; }
    public void setAction(TaskAction action) { this.action = action; }

    public boolean isChecked() { return checked; }
    public void check() { checked = true; }
    public void uncheck() { checked = false; }
}
