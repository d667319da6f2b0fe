/*
 * Base of stored items: keeps a name, a comment and an explicit lock, which the protected
 * unpackBase and packBase move to and from the "nme", "cmt" and "lck" keys. It also holds a lock
 * that only the store sets, task variables and a Bundle of per-run local variables. Subclasses
 * supply the icon, description, packed form, kind and required permissions.
 */
package net.ixletro.android.taskerm;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.fenvolia.taskerm.description.DescriptionStyle;
import com.fenvolia.taskerm.profile.ProfileVariables;
import com.fenvolia.taskerm.profile.VariableSettings;

import java.util.Set;

// what stored items share: a name, a comment, a lock and their variables
public abstract class BaseItem implements StoreElement {
    private String name;
    private String comment;
    private boolean locked;
    // set by the store for items that a locked item depends on
    private boolean implicitLock;
    private ProfileVariables taskVariables;
    private final Bundle localVariables = new Bundle();

    protected void unpackBase(final ActionBundle bundle) {
        name = bundle.getString("nme");
        comment = bundle.getString("cmt");
        // The lock defaults to false when absent, matching packBase, which writes "lck" only when
        // true.
        locked = bundle.getBoolean("lck", false);
    }

    protected void packBase(final ActionBundle bundle, final int minorVersion) {
        // Null fields and a false lock are left out, so an item without them unpacks back to the
        // same state.
        if (name != null) bundle.putString("nme", name);
        if (comment != null) bundle.putString("cmt", comment);
        if (locked) bundle.putBoolean("lck", true);
    }

    public String getName() { return name; }
    /**
     * An empty name counts as no name, so isNamed and describe treat "" like null.
     */
    public boolean hasName() { return !TextUtils.isEmpty(name); }
    public boolean isNamed() { return hasName(); }
    public void setName(final String name) { this.name = name; }
    public String getComment() { return comment; }
    public void setComment(final String comment) { this.comment = comment; }

    /**
     * Reports true for either lock, but packBase saves only the explicit one, so the implicit lock
     * does not survive packing.
     */
    public boolean isLocked() { return locked || implicitLock; }
    void setImplicitLock(final boolean lock) { implicitLock = lock; }

    public ProfileVariables getTaskVariables() { return taskVariables; }
    public void setTaskVariables(final ProfileVariables vars) { taskVariables = vars; }

    // variables of one run, such as %err and %caller
    public Bundle getLocalVariables() { return localVariables; }
    /**
     * The localVariables Bundle is never replaced, so the one returned by getLocalVariables
     * reflects every later setVariable.
     */
    public String getVariable(final String varName) { return localVariables.getString(varName); }
    public void setVariable(final String varName, final String value) { localVariables.putString(varName, value); }
    /**
     * The message is stored as the local variable "%errmsg", readable through getVariable.
     */
    public void setErrorMessage(final String message) { setVariable("%errmsg", message); }

    // a one-line form for logs
    public String describe() { return getType() + ": " + (hasName() ? name : "anon"); }

    public abstract TaskIcon getIcon();
    public abstract String describe(Context c, ProjectLookup lookup, DescriptionStyle style);
    public abstract ActionBundle toPacked(int minorVersion);
    public abstract ItemKind getType();
    public abstract Set<ElementRef> getRequiredPermissions(PackageManager pm);
    protected abstract void updateStoredVariable(Context context, String varName, String value);

    // the task properties dialog's variables
    public void setVariableSettings(final VariableSettings settings) { setTaskVariables(settings.getTaskVariables()); }
}
