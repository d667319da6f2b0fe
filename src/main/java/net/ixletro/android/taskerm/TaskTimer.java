package net.ixletro.android.taskerm;

// a task's timer settings, kept in their saved form and written back unchanged
public class TaskTimer {
    private final ActionBundle data;

    public TaskTimer(final ActionBundle data) {
        this.data = data;
    }

    public ActionBundle toPacked(final int minorVersion) {
        return data;
    }
}
