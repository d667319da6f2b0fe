package net.ixletro.android.taskerm;

import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What the JavaScript action (129) offers scripts: getVar("name") and setVar("name", value) reach
 * the app's variables, and functions such as getLocation have defaults for omitted args.
 */
public class JsFunctions {
    public static final String GET_LOCATION = "getLocation";

    private static final Pattern VAR_CALL = Pattern.compile("\\b(?:getVar|setVar)\\s*\\(\\s*['\"]%?([A-Za-z][A-Za-z0-9_]*)['\"]");

    /**
     * Adds "%name" for each variable the script reads or sets; only local ones when localOnly.
     */
    public static void scanCodeForVariables(String code, Set<String> names, boolean localOnly, boolean runtime, boolean remoteExec) {
        if (code == null)
            return;
        for (Matcher m = VAR_CALL.matcher(code); m.find(); )
            VarUtil.addName("%" + m.group(1), localOnly, names);
    }

    /**
     * The value a function's first arg takes when the script leaves it out; getLocation then uses
     * any provider.
     */
    public static String getDefaultArg(String function) {
        return function.equals(GET_LOCATION) ? "any" : "";
    }
}
