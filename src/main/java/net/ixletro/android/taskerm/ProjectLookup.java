package net.ixletro.android.taskerm;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.util.AtomicFile;

import com.fenvolia.taskerm.description.DescriptionStyle;
import com.fenvolia.taskerm.util.TaskerApp;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * The app's task store: one per process, kept in a file under the app's files dir in
 * ActionBundle's text form. Every change is written through at once.
 */
public class ProjectLookup implements TaskStoreView {
    private static final String TAG = "ProjectLookup";
    private static ProjectLookup store;

    private final AtomicFile file;
    private final List<Task> tasks = new ArrayList<>();
    // scene name to the names of its elements
    private final HashMap<String, List<String>> scenes = new HashMap<>();

    ProjectLookup(final Context context) {
        file = new AtomicFile(new File(context.getFilesDir(), "tasks.dat"));
        load();
    }

    public static synchronized ProjectLookup getStore(final Context context) {
        if (store == null)
            store = new ProjectLookup(context.getApplicationContext());
        return store;
    }

    // the running tasks and the editor share the one store
    public static ProjectLookup getActiveStore(final Context context) { return getStore(context); }
    public static ProjectLookup getEditorStore(final Context context) { return getStore(context); }

    private void load() {
        if (!file.getBaseFile().exists())
            return;
        try {
            final ActionBundle data = new ActionBundle(new String(file.readFully(), StandardCharsets.UTF_8));
            for (int i = 0; data.containsKey(ActionBundle.indexedKey("tsk", i)); i++)
                tasks.add(new Task(data.getBundle(ActionBundle.indexedKey("tsk", i))));
            for (int i = 0; data.containsKey(ActionBundle.indexedKey("scn", i)); i++)
                putScene(new Scene(data.getBundle(ActionBundle.indexedKey("scn", i))));
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "load " + file.getBaseFile(), e);
        }
    }

    private void save() {
        final ActionBundle data = new ActionBundle("Project", 1);
        for (int i = 0; i < tasks.size(); i++)
            data.putBundle(ActionBundle.indexedKey("tsk", i), tasks.get(i).toPacked(0));
        int n = 0;
        for (final String xml : sceneData.values())
            data.putBundle(ActionBundle.indexedKey("scn", n++), new ActionBundle(xml));
        FileOutputStream out = null;
        try {
            out = file.startWrite();
            out.write(data.toXml().getBytes(StandardCharsets.UTF_8));
            file.finishWrite(out);
        } catch (IOException e) {
            file.failWrite(out);
            Log.e(TAG, "save", e);
        }
    }

    // adds the task, or replaces the stored one with its ID
    public void mergeTask(final Task task) {
        final int slot = getTaskSlot(task.getId());
        if (slot == -1)
            tasks.add(task);
        else
            tasks.set(slot, task);
        save();
    }

    public String describeTask(final Context c, final Task task, final Resources res, final DescriptionStyle style) {
        final String settings = task.getSettingsSummary(res, false);
        return task.getDisplayName() + (settings.length() > 0 ? "\n" + settings : "") + task.getDescription(res);
    }

    /**
     * Points every task-name argument that names the task at newName, names the task (and its
     * stored twin, found by slot or by the old name) newName, and returns how many arguments
     * changed.
     */
    public int renameTaskReferences(final Task task, final String newName, final int slot) {
        final String oldName = task.getName();
        int count = 0;
        if (oldName != null) {
            for (final Task t : tasks) {
                for (final TaskAction a : t.getActions()) {
                    for (int i = 0; i < a.getArgCount(); i++) {
                        if (ActionSpecs.isTaskArg(a, i) && oldName.equals(a.getTextArg(i).getValue())) {
                            a.setTextArg(i, newName);
                            count++;
                        }
                    }
                }
            }
        }
        final Task stored = slot >= 0 ? tasks.get(slot) : getTaskByName(oldName);
        if (stored != null)
            stored.setName(newName);
        task.setName(newName);
        save();
        return count;
    }

    @Override
    public boolean hasTaskNamed(final String name) { return getTaskByName(name) != null; }

    @Override
    public Task getTaskByName(final String name) {
        for (final Task t : tasks) {
            if (t.hasName() && t.getName().equals(name))
                return t;
        }
        return null;
    }

    @Override
    public Task getTaskById(final int id) {
        final int slot = getTaskSlot(id);
        return slot == -1 ? null : tasks.get(slot);
    }

    @Override
    public boolean hasTaskId(final int id) { return getTaskSlot(id) != -1; }

    @Override
    public String getTaskName(final int id) {
        final Task t = getTaskById(id);
        return t == null ? null : t.getName();
    }

    @Override
    public int getTaskSlot(final int id) {
        for (int i = 0; i < tasks.size(); i++) {
            if (tasks.get(i).getId() == id)
                return i;
        }
        return -1;
    }

    /**
     * A task that a locked task runs through a task-name argument is locked implicitly, and so on
     * down the chain, so that the locked task can't be changed through it.
     */
    @Override
    public void updateLockStates(final PackageManager pm) {
        for (final Task t : tasks)
            t.setImplicitLock(false);
        boolean changed = true;
        while (changed) {
            changed = false;
            for (final Task t : tasks) {
                if (!t.isLocked())
                    continue;
                for (final TaskAction a : t.getActions()) {
                    for (int i = 0; i < a.getArgCount(); i++) {
                        final Task called = ActionSpecs.isTaskArg(a, i) ? getTaskByName(a.getTextArg(i).getValue()) : null;
                        if (called != null && !called.isLocked()) {
                            called.setImplicitLock(true);
                            changed = true;
                        }
                    }
                }
            }
        }
    }

    @Override
    public boolean hasScene(final String name) { return scenes.containsKey(name); }

    @Override
    public boolean hasSceneElement(final String scene, final String element, final boolean ignoreCase) {
        final List<String> elements = scenes.get(scene);
        if (elements != null) {
            for (final String e : elements) {
                if (ignoreCase ? e.equalsIgnoreCase(element) : e.equals(element))
                    return true;
            }
        }
        return false;
    }

    @Override
    public boolean hasAction(final int code, final int argIndex, final String value) {
        for (final Task t : tasks) {
            for (final TaskAction a : t.getActions()) {
                if (a.getCode() == code && value.equals(a.getTextArg(argIndex).getValue()))
                    return true;
            }
        }
        return false;
    }

    @Override
    public boolean exists(final ElementRef ref) {
        switch (ref.getType()) {
            case Task:
                return ref.hasNoName() ? hasTaskId(ref.getValue()) : hasTaskNamed(ref.getName());
            case Scene:
                return hasScene(ref.getName());
        }
        return false;
    }

    // profiles are not kept in this store
    @Override
    public List<String> getProfileNames() {
        return new ArrayList<>();
    }

    // tasks belong to no project here, so every named task counts
    @Override
    public ArrayList<Task> getTasks(final int projectId, final Task.SortOrder order) {
        final ArrayList<Task> named = new ArrayList<>();
        for (final Task t : tasks) {
            if (t.hasName())
                named.add(t);
        }
        if (order == Task.SortOrder.Alpha)
            named.sort(Comparator.comparing(Task::getName, String.CASE_INSENSITIVE_ORDER));
        return named;
    }

    @Override
    public List<String> getTaskItems(final ArrayList<Task> tasks) {
        final List<String> names = new ArrayList<>();
        for (final Task t : tasks)
            names.add(t.getName());
        return names;
    }

    @Override
    public List<TaskIcon> getTaskIcons(final ArrayList<Task> tasks) {
        final List<TaskIcon> icons = new ArrayList<>();
        for (final Task t : tasks)
            icons.add(t.getIcon());
        return icons;
    }

    // Scenes: their saved forms, and the lookups of the scenes' event tasks

    // scene name to its saved form (Scene.pack)
    private final HashMap<String, String> sceneData = new HashMap<>();

    // one store per process, so there is no passive project beside the active one
    public enum Mode {Passive}

    public static boolean isEnabled(final Mode mode) { return false; }

    public static ProjectLookup getPassive(final Context context) { return getStore(context); }

    public static ProjectLookup getPassiveCopy(final Context context) { return getStore(context); }

    public static ProjectLookup getCurrent(final Context context) { return getStore(context); }

    // the store keeps no projects
    public int getProjectIdForScene(final String sceneName) { return -1; }

    // adds the scene, or replaces the stored one with its name
    public void mergeScene(final Scene scene) {
        putScene(scene);
        save();
    }

    private void putScene(final Scene scene) {
        sceneData.put(scene.getName(), scene.pack(0).toXml());
        scenes.put(scene.getName(), scene.getElementNames());
    }

    // the stored scenes' names, sorted
    public List<String> getSceneNames() {
        final List<String> names = new ArrayList<>(scenes.keySet());
        names.sort(String.CASE_INSENSITIVE_ORDER);
        return names;
    }

    // a new Scene made from the saved form, null when there is no scene of that name
    public Scene getScene(final String name) {
        final String xml = sceneData.get(name);
        return xml == null ? null : new Scene(new ActionBundle(xml));
    }

    // Task editor

    private static int lastNewId = 0;

    // a task with an ID no stored or earlier new task has; tasks belong to no project here
    public static Task createTask(final Integer projectId) {
        for (final Task t : getStore(TaskerApp.get()).tasks)
            lastNewId = Math.max(lastNewId, t.getId());
        return new Task(++lastNewId);
    }

    // whether a task with the ID is in the store
    public static boolean isSavedId(final int id) {
        return store != null && store.hasTaskId(id);
    }

    public void markChanged() {
        save();
    }

    // profiles are not kept in this store, so there is nothing to link the task to
    public void linkTask(final int taskId, final int dataId) {
    }

    public void deleteTask(final int id) {
        final int slot = getTaskSlot(id);
        if (slot != -1) {
            tasks.remove(slot);
            save();
        }
    }

    public boolean isTaskLocked(final int id) {
        final Task t = getTaskById(id);
        return t != null && t.isLocked();
    }
}
