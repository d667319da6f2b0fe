package net.ixletro.android.taskerm;

// the layout names a menu action keeps in its style argument
public class ListStyles {
    public static String getGridStyle() { return "Grid"; }
    public static String getListStyle() { return "List"; }
}
