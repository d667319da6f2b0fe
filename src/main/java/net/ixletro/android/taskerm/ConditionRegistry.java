package net.ixletro.android.taskerm;

import android.content.Context;
import android.text.TextUtils;

import java.util.List;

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
    public static int resolveCode(ParamOwner action, int code, ConditionKind kind) {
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

    /*
     * Plugin conditions are listed, named and searched below; none registers in this build.
     */
    public static int getCount(ConditionKind kind) {
        return 0;
    }

    public static int getId(ConditionKind kind, int index) {
        throw new IndexOutOfBoundsException(kind + " plugin " + index + " of " + getCount(kind));
    }

    public static boolean hasName(ConditionKind kind, String name) {
        return lookup(kind, name) != null;
    }

    public static int getIdByName(ConditionKind kind, String name) {
        return -1;
    }

    // a plugin's name as lists show it
    public static String describe(ConditionKind kind, String name) {
        return name;
    }

    /**
     * A plugin configuration's label: its blurb, else its name, else the plugin's package.
     */
    public static String buildName(ConditionKind kind, String pkg, String name, String blurb) {
        return !TextUtils.isEmpty(blurb) ? blurb : !TextUtils.isEmpty(name) ? name : pkg;
    }

    public static void addFeatures(Context context, FeatureSource source, ConditionKind kind, FeatureType.FeatureKind featureKind, List<FeatureType> features) {
    }

    public static void addMatchingNames(ConditionKind kind, String name, List<String> names) {
    }

    public static void appendNames(ConditionKind kind, List<String> names) {
    }
}
