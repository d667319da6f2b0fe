package net.ixletro.android.taskerm;

/**
 * Plugins by kind: plugin actions (codes of 1000 and up) and plugin conditions. Plugins are other
 * apps and none registers in this build, so a plugin action keeps the code it was saved with, is
 * named by it, and defines no variables.
 */
public class ConditionRegistry {
    public enum ConditionKind {Action, Condition}

    /**
     * The plugin's current code; the saved code while that plugin is not registered.
     */
    public static int resolveCode(TaskAction action, int code, ConditionKind kind) {
        return code;
    }

    public static String getName(ConditionKind kind, int code) {
        return "Plugin " + code;
    }

    /**
     * The registered plugin of that name; null for none.
     */
    public static Object lookup(ConditionKind kind, String name) {
        return null;
    }

    /**
     * The variable a registered plugin sets for one of its ids; null for none.
     */
    public static String getVariableName(ConditionKind kind, Object plugin, String id) {
        return null;
    }

    // whether the plugin behind a code is registered, so that it can be edited
    public static boolean isAvailable(ConditionKind kind, int code) {
        return lookup(kind, getName(kind, code)) != null;
    }
}
