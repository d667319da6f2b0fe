package net.ixletro.android.taskerm;

public class LaunchSettings {
    /**
     * What the go-home action (109) opens, in the order of its choices.
     */
    public enum Mode {Launcher, Recents}
}
