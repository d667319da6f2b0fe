/*
 * Tells whether an arg name is one an action needs filled in.
 */
package net.ixletro.android.taskerm;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

// arg names (ArgSpecList.getName) that an action can't do without
public class ArgNames {
    /**
     * Names match only exactly, case included.
     */
    private static final Set<String> MANDATORY = new HashSet<>(Arrays.asList(
            "pl_name", "pl_url", "pl_server", "pl_code", "pl_variable", "pl_directory", "pl_array", "pl_function"));

    public static boolean isMandatory(String argName) {
        return MANDATORY.contains(argName);
    }
}
