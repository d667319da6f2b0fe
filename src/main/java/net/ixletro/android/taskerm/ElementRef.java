/*
 * Identifies one profile, task, scene, scene element, plugin, app, icon or video by a type plus
 * either an int id or a name, and checks whether the thing it points to can still be found.
 * Equality and hashing use type, value and name together, so a named ref and an unnamed ref of the
 * same type and value are different. A scene element ref keeps both its parts in the name as scene
 * name, three colons, element name, and getSceneName and isAvailable split it on that separator.
 * Availability asks a TaskStoreView, a PackageManager, or a file, URI or video check, depending on
 * the type.
 */
package net.ixletro.android.taskerm;

import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;

/**
 * Reference to a profile, task, scene or other element, by id or by name.
 */
public class ElementRef {
    /**
     * Null for refs made by id only; hasNoName, toString and getResolvedId use this to choose
     * between the name and the value.
     */
    private String name = null;

    public enum RefType {Profile, Scene, Task, SceneElement, ActionPlugin, ConditionPlugin,
        EventPlugin, App, IpackIcon, AppIcon, FileIcon, BuiltinIcon, URIIcon, VideoURI}

    private RefType type;
    /**
     * Id used when name is null; refs built from a name alone leave it 0, and equals and hashCode
     * still compare it.
     */
    private int value;

    /**
     * Uses equals rather than identity, so a separately built ref with the same type, value and
     * name counts as contained.
     */
    public boolean contains(Collection<ElementRef> collection) {
        for (ElementRef r : collection)
            if (r.equals(this))
                return true;
        return false;
    }

    /**
     * Maps only the three top-level store kinds; any other kind gives null, which leaves the ref
     * built from it without a type.
     */
    private RefType toRefType(StoreElement.Kind d) {
        switch (d) {
            case Profile:
                return RefType.Profile;

            case Task:
                return RefType.Task;

            case Scene:
                return RefType.Scene;
        }
        return null;
    }

    public ElementRef(RefType rt, int val, String newName) {
        type = rt;
        value = val;
        name = newName;
    }

    public ElementRef(RefType rt, int val) {
        type = rt;
        value = val;
    }

    public ElementRef(RefType rt, String newName) {
        type = rt;
        name = newName;
    }

    public ElementRef(StoreElement.Kind d, int val) {
        type = toRefType(d);
        value = val;
    }

    @Override
    public boolean equals(Object o) {
        ElementRef r = (ElementRef)o;

        if (r.type != type)
            return false;

        if (value != r.value)
            return false;

        // Fails when exactly one side has a name, e.g. an unnamed Task 5 against a Task 5 named x.
        if (r.name == null ? name != null : name == null)
            return false;

        // Here both names are null, since a single null name was ruled out above.
        if (r.name == null || name == null)
            return true;

        return r.name.equals(name);
    }

    // from the same fields as equals, so equal refs fall together in a set
    @Override
    public int hashCode() {
        return Objects.hash(type, value, name);
    }

    public boolean hasNoName() {
        return name == null;
    }

    @Override
    public String toString() {
        // Shows the name when there is one, else the id, e.g. an unnamed Task with value 5 prints
        // as Task: 5.
        return type.toString() + ": " + ((hasNoName()) ? Integer.toString(value) : name) ;
    }

    public RefType getType() {
        return type;
    }
    
    public String getName() {
        return name;
    }

    public int getValue() {
        return value;
    }

    public boolean isTopLevel() {
      return (
        (type == RefType.Profile)
        ||
        (type == RefType.Task)
        ||
        (type == RefType.Scene));
    }

    public boolean isSceneRef() {
      return (
        (getType() == RefType.Scene)
        ||
        (getType() == RefType.SceneElement));
    }

    /**
     * Gives the name for a Scene ref and the part before the three colons for a SceneElement ref,
     * e.g. Main:::Button1 gives Main; a name that splits into more or fewer than two parts, or any
     * other type, is logged and gives null.
     */
    public String getSceneName() {
        String result = null;
        if (type == RefType.Scene)
            result = getName();
        else if (type == RefType.SceneElement) {
            String[] sa = name.split(":::");
            if (sa.length == 2) {
                result = sa[0];
            } else {
                Log.d("Ref", "getSceneName: bad name: " + name);
            }
        } else {
            Log.d("Ref", "getSceneName: bad type: " + type);
        }
        return result;
    }

    public boolean isAvailable(PackageManager pm, TaskStoreView tsr, StoreElement referencingElement) {
        // Starts as true and is changed only by the cases below. A scene element needs its scene
        // to exist; then it passes if the element exists, if the store reports the action checked
        // with these arguments for that scene, or if the referencing task targets the scene.
        boolean result = true;

        switch (type) {
            case SceneElement:
                String[] sa = name.split(":::");
                if (sa.length == 2) {
                    String sceneName = sa[0];
                    if (tsr.hasScene(sceneName)) {
                        String sceneElementRefName = sa[1];
                        if (tsr.hasSceneElement(sceneName, sceneElementRefName, false)) {
                            result = true;
                        } else if (tsr.hasAction(69, 0, sceneName)) {
                            result = true;
                        } else if (referencingElement != null) {

                            // The referencing element is cast to Task here, so callers checking a
                            // scene element must pass a Task or null.
                            ArrayList<String> targets = ((Task) referencingElement).collectTargets(null);
                            // accept it if there's any reference from this task to this scene
                            result = (targets != null) && targets.contains(sceneName);
                        } else {
                            result = false;
                        }
                    } else
                        result = false;
                }
                break;

          case Profile:
            result = tsr.exists(this);
            break;
          case Task:
            // A task named by a variable passes even without a matching store entry.
            result = tsr.exists(this) || (!hasNoName() && VarUtil.isVariable(getName()));
            break;

          case Scene:
            // A built-in scene passes without a store entry.
            result = SceneRegistry.isBuiltin(getName()) || tsr.exists(this);
            break;

          case App:
            if (getName() == null) {
                result = false;
            } else {
                // A variable as app name passes without an install check.
                result = VarUtil.isVariable(getName()) || PackageUtils.isInstalled(pm, getName());
            }
            break;

            case IpackIcon:
            case AppIcon:
                result = PackageUtils.isInstalled(pm, getName());
                break;

            case BuiltinIcon:
                result = true;
                break;

            
            case URIIcon:
              Uri uTest = Uri.parse(getName());

              result = UriUtils.exists(uTest);
              break;

            case FileIcon:
                result = new File(getName()).exists();
                break;
                
            case VideoURI:
              result = VideoUtils.isValid(getName(), true);
              break;
              
            case ActionPlugin:
            case ConditionPlugin:
            case EventPlugin:
                result = PackageUtils.isInstalled(pm, getName());
                break;
        }

        return result;
    }

    /**
     * An unnamed ref returns its stored id directly; a named one is looked up as a task by name
     * whatever its type, giving -1 when no task has that name.
     */
    public int getResolvedId(TaskStoreView tsr) {
        if (hasNoName())
            return getValue();
        Task task = tsr.getTaskByName(name);
        return (task == null) ? -1 : task.getId();
    }
}
