package net.ixletro.android.taskerm;

public class IconMapper {
    /**
     * The current name of a built-in icon saved under an older name. No built-in icon of this
     * build has been renamed, so names map to themselves.
     */
    public static String map(String iconName) {
        return iconName;
    }
}
