package net.ixletro.android.taskerm;

// a menu shown by action 551, as a grid of icons or a standard list
public class MenuElement {
    public enum GridStyle { IconGrid, Standard }
}
