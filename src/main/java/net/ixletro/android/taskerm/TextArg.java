package net.ixletro.android.taskerm;

import android.content.pm.PackageManager;

import java.util.Set;

/**
 * A text value; null means unset. Its spec hint says what the text names: "sname" a scene, "ename"
 * an element of the action's scene, "tname" a task, "var" a variable, "file" a file.
 */
public class TextArg extends ActionArg implements StateArg {
    private String value;

    public TextArg() {
    }

    public TextArg(String value) {
        this.value = value;
    }

    /**
     * A null bundle or a bundle without a value gives an unset arg when unsetIfAbsent, else "".
     */
    public TextArg(ActionBundle b, boolean unsetIfAbsent) {
        value = b == null ? null : b.getString("val");
        if (value == null && !unsetIfAbsent)
            value = "";
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public boolean isSet() {
        return value != null;
    }

    @Override
    public ActionBundle toBundle(int flags) {
        ActionBundle b = new ActionBundle("Str", 1);
        if (value != null)
            b.putString("val", value);
        return b;
    }

    @Override
    public boolean hasVariables() {
        return VarUtil.containsVariables(value);
    }

    @Override
    public void collectDependencies(PackageManager pm, Set<ElementRef> refs, int code, int argIndex, String sceneName) {
        if (!isSet() || value.isEmpty())
            return;
        switch (ActionSpecs.getArgHint(code, argIndex)) {
            case "sname":
                refs.add(new ElementRef(ElementRef.RefType.Scene, value));
                break;
            case "ename":
                if (sceneName != null)
                    refs.add(new ElementRef(ElementRef.RefType.SceneElement, sceneName + ":::" + value));
                break;
            case "tname":
                refs.add(new ElementRef(ElementRef.RefType.Task, value));
                break;
        }
    }

    /**
     * A task or scene name that the store does not hold is logged; variables are not checked.
     */
    @Override
    public void validate(PackageManager pm, TaskStoreView store, int code, int argIndex, String sceneName, String taskName, Task task) {
        if (!isSet() || value.isEmpty() || hasVariables() || store == null)
            return;
        String hint = ActionSpecs.getArgHint(code, argIndex);
        if ((hint.equals("tname") && !store.hasTaskNamed(value)) || (hint.equals("sname") && !store.hasScene(value)))
            Log.warn("Task", "action " + code + " arg " + argIndex + ": unknown " + hint + ": " + value + (taskName == null ? "" : " in " + taskName));
    }
}
