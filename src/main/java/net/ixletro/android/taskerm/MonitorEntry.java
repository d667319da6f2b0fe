package net.ixletro.android.taskerm;

// a profile the monitor watches: its id and the task it runs when its event comes
public class MonitorEntry {
    final int profileId;
    final Task task;

    public MonitorEntry(int profileId, Task task) {
        this.profileId = profileId;
        this.task = task;
    }
}
