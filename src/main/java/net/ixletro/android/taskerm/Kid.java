package net.ixletro.android.taskerm;

public class Kid {
    /**
     * Whether this is a kid app built from the user's tasks; this build is the full app.
     */
    public static boolean isKidApp() {
        return false;
    }
}
