/*
 * Adds a menu entry's name, optional icon and default flag to what SubAction saves and restores,
 * and adds the icon's references to the dependency set.
 */
package net.ixletro.android.taskerm;

import android.content.pm.PackageManager;

import java.util.Set;

/**
 * An entry of the menu action (551): a name, an icon and the action it runs. One entry may be the
 * default.
 */
public class MenuEntry extends SubAction {
    private final String name;
    private final TaskIcon icon;
    private boolean isDefault;

    public MenuEntry(String name, TaskIcon icon, TaskAction action) {
        super(action);
        this.name = name;
        this.icon = icon;
    }

    public MenuEntry(ActionBundle b) {
        super(b);
        name = b.getString("name");
        // No icn key means no icon; toBundle then leaves the key out again.
        icon = b.containsKey("icn") ? new TaskIcon(b.getBundle("icn")) : null;
        isDefault = b.getBoolean("def", false);
    }

    public String getName() {
        return name;
    }

    public boolean isDefault() {
        return isDefault;
    }

    /**
     * Nothing here clears the flag on other entries.
     */
    public void setDefault() {
        isDefault = true;
    }

    @Override
    public ActionBundle toBundle(int version) {
        ActionBundle b = super.toBundle(version);
        b.putString("name", name);
        if (icon != null)
            b.putBundle("icn", icon.toBundle(0));
        // def is saved only when true; the reader defaults to false, so a missing key means not
        // the default.
        if (isDefault)
            b.putBoolean("def", true);
        return b;
    }

    @Override
    public void collectDependencies(PackageManager pm, Set<ElementRef> refs) {
        super.collectDependencies(pm, refs);
        if (icon != null)
            icon.collectDependencies(refs);
    }
}
