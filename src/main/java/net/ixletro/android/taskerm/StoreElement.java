package net.ixletro.android.taskerm;

// an item held by the task store that other items can refer to
public interface StoreElement {
    enum Kind { Profile, Task, Scene }
}
