/*
 * Splits the command text on =:= once, in the constructor; the first part is the prefix, and the
 * rest, copied on each call, are the parameters.
 */
package com.fenvolia.taskerm.command;

import com.fenvolia.taskerm.inputoutput.TaskerOutputObject;
import com.fenvolia.taskerm.inputoutput.TaskerOutputVariable;

import java.util.Arrays;

// a command sent to the app: a prefix, then its parameters, all separated by =:=
@TaskerOutputObject(varPrefix = "command")
public class TaskerCommand {
    private final String[] parts;

    public TaskerCommand(String command) {
        // Limit -1 keeps trailing empty parts: "a=:=b=:=" gives prefix a and parameters [b, ""],
        // and text with no =:= gives no parameters.
        parts = command.split("=:=", -1);
    }

    @TaskerOutputVariable(name = "prefix", labelResIdName = "pl_command_prefix")
    public String getPrefix() {
        return parts[0];
    }

    @TaskerOutputVariable(name = "parameters", labelResIdName = "pl_command_parameters")
    public String[] getParameters() {
        return Arrays.copyOfRange(parts, 1, parts.length);
    }
}
