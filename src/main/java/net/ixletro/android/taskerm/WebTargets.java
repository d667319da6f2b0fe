package net.ixletro.android.taskerm;

/**
 * Where the browse action (64) opens a URL, in the order of its choices.
 */
public enum WebTargets {
    Browser(1), Chooser(2), App(0);

    // the index saves before version 7 used
    private final int oldIndex;

    WebTargets(int oldIndex) {
        this.oldIndex = oldIndex;
    }

    /**
     * An unknown old index gives Browser.
     */
    public static WebTargets fromOldIndex(int index) {
        for (WebTargets t : values())
            if (t.oldIndex == index)
                return t;
        return Browser;
    }
}
