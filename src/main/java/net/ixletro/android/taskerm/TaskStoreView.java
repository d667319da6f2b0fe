package net.ixletro.android.taskerm;

import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

// what items that refer to tasks and scenes may ask of the store
public interface TaskStoreView {
    boolean hasTaskNamed(String name);
    Task getTaskByName(String name);
    Task getTaskById(int id);
    boolean hasTaskId(int id);
    String getTaskName(int id);
    // the task's position in the store, -1 when it is not there
    int getTaskSlot(int id);
    void updateLockStates(PackageManager pm);
    boolean hasScene(String name);
    boolean hasSceneElement(String scene, String element, boolean ignoreCase);
    // whether any stored action with this code has value as its text arg argIndex
    boolean hasAction(int code, int argIndex, String value);
    boolean exists(ElementRef ref);

    // argument editors' pickers
    List<String> getProfileNames();
    // the named tasks, of every project for projectId -2
    ArrayList<Task> getTasks(int projectId, Task.SortOrder order);
    List<String> getTaskItems(ArrayList<Task> tasks);
    List<TaskIcon> getTaskIcons(ArrayList<Task> tasks);
}
