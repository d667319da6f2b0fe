package net.ixletro.android.taskerm;

import android.text.TextUtils;

import java.util.regex.Pattern;

/**
 * The operators of a condition, and matching a seen text against the user's pattern: alternatives
 * split by "/", each a glob where "*" stands for any text, ignoring case. "Home/Work*" matches
 * "home" and "Work 2".
 */
public class Expr {
    /**
     * In the order of condition_operators, so a saved operator keeps its ordinal.
     */
    public enum Op {EqualsString, NotEqualsString, Matches, NotMatches, LessThan, GreaterThan, IsSet, NotSet}

    /**
     * True for the operators that take no right-hand side.
     */
    public static boolean isUnary(Op op) {
        return op == Op.IsSet || op == Op.NotSet;
    }

    /**
     * Pattern first. A null value never matches.
     */
    public static boolean matches(String pattern, String value) {
        if (value == null)
            return false;
        for (String alternative : pattern.split("/")) {
            StringBuilder regex = new StringBuilder();
            for (String part : alternative.trim().split("\\*", -1))
                regex.append(regex.length() > 0 ? ".*" : "").append(Pattern.quote(part));
            if (Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(value).matches())
                return true;
        }
        return false;
    }

    /**
     * An empty pattern matches anything, even no value.
     */
    public static boolean matchesOptional(String pattern, String value) {
        return TextUtils.isEmpty(pattern) || matches(pattern, value);
    }

    /**
     * Android reports a network name inside double quotes; they are not part of the name.
     */
    public static boolean matchesSsid(String pattern, String ssid) {
        if (ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\""))
            ssid = ssid.substring(1, ssid.length() - 1);
        return matches(pattern, ssid);
    }
}
