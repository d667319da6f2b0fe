package net.ixletro.android.taskerm;

/**
 * How a list shows a condition: the text put before its summary.
 */
public class DisplayOptions {
    private final String prefix;

    public DisplayOptions(String prefix) {
        this.prefix = prefix;
    }

    public String getPrefix() {
        return prefix;
    }
}
