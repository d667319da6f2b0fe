package net.ixletro.android.taskerm;

/**
 * Default texts of the mime type args, shared by the specs and the upgrades that add those args.
 */
public class ArgDefaults {
    public static String forCode15() {
        return "*/*";
    }

    public static String forCode550() {
        return "application/x-www-form-urlencoded";
    }

    public static String forCode552() {
        return "text/plain";
    }

    public static String forCode595() {
        return "text/plain";
    }
}
