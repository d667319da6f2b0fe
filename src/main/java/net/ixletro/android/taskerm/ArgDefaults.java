package net.ixletro.android.taskerm;

/**
 * Default texts of the mime type args, shared by the specs and the upgrades that add those args.
 */
public class ArgDefaults {
    public static String sendIntentMimeType() {
        return "*/*";
    }

    public static String httpPostMimeType() {
        return "application/x-www-form-urlencoded";
    }

    public static String httpGetMimeType() {
        return "text/plain";
    }

    public static String httpHeadMimeType() {
        return "text/plain";
    }
}
