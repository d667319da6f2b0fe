package net.ixletro.android.taskerm;

import android.content.Context;
import android.os.Bundle;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Variables in text: %name, a letter then letters, digits or _. A name starting lower case is local
 * and lives in the task's run bundle under "%name"; any other is global, kept in VariableStore.
 */
public class VarUtil {
    private static final Pattern VAR = Pattern.compile("%([A-Za-z][A-Za-z0-9_]*)");

    public static boolean containsVariables(String text) {
        return text != null && VAR.matcher(text).find();
    }

    /**
     * Whether the whole text is one variable reference.
     */
    public static boolean isVariable(String text) {
        return text != null && VAR.matcher(text).matches();
    }

    /**
     * Takes the name with or without its %.
     */
    public static boolean isLocalName(String name) {
        String n = name.startsWith("%") ? name.substring(1) : name;
        return !n.isEmpty() && Character.isLowerCase(n.charAt(0));
    }

    public static String replaceVariables(Context context, String text) {
        return replaceVariables(context, text, null);
    }

    public static String replaceVariables(Context context, String text, Bundle locals) {
        return replaceVariables(text, locals, new VariableStore(context));
    }

    /**
     * Unset variables are left as written.
     */
    static String replaceVariables(String text, Bundle locals, VariableStore globals) {
        if (text == null)
            return null;
        Matcher m = VAR.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String name = m.group(1);
            String value = isLocalName(name) ? (locals == null ? null : locals.getString(m.group())) : globals.get(name);
            m.appendReplacement(sb, Matcher.quoteReplacement(value == null ? m.group() : value));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * Adds the variables referenced in the action's args, only local ones when localOnly. With
     * collectLiteralNames, args hinted "var" also add the variable they name.
     */
    public static void collectVariables(TaskAction action, boolean localOnly, Set<String> names, boolean runtime, boolean remoteExec, boolean runtimeNotFlowCtrl, boolean collectLiteralNames) {
        for (int i = 0; i < action.getArgCount(); i++) {
            ActionArg arg = action.getArg(i);
            String text = null;
            if (arg instanceof TextArg)
                text = ((TextArg) arg).getValue();
            else if (arg instanceof IntArg)
                text = ((IntArg) arg).getVariable();
            else if (arg instanceof BoolArg)
                text = ((BoolArg) arg).getVariable();
            else if (arg instanceof AppArg)
                text = ((AppArg) arg).getPackagesString(null);
            if (text == null)
                continue;
            if (collectLiteralNames && ActionSpecs.getArgHint(action.getCode(), i).equals("var") && !text.isEmpty())
                addName(text.startsWith("%") ? text : "%" + text, localOnly, names);
            for (Matcher m = VAR.matcher(text); m.find(); )
                addName(m.group(), localOnly, names);
        }
    }

    static void addName(String name, boolean localOnly, Set<String> names) {
        if (!localOnly || isLocalName(name))
            names.add(name);
    }

    /**
     * The value of one variable, named with or without its %; a local one is read from locals.
     * Null when it is not set.
     */
    public static String resolveVar(Context context, String varName, Bundle locals) {
        String name = varName.startsWith("%") ? varName.substring(1) : varName;
        if (isLocalName(name))
            return locals == null ? null : locals.getString("%" + name);
        return new VariableStore(context).get(name);
    }

    // with anyPercent, a name written without its % matches the same name with it
    public static boolean namesMatch(String a, String b, boolean anyPercent) {
        return anyPercent ? a.replaceFirst("^%", "").equals(b.replaceFirst("^%", "")) : a.equals(b);
    }

    /**
     * Adds the variables text refers to; with includeLiteral a text that is a bare name counts as
     * that variable too. removeLeading adds the names without their %.
     */
    public static void addVarNames(String text, boolean includeLiteral, Set<String> names, boolean localOnly, boolean removeLeading) {
        Set<String> found = new HashSet<>();
        if (includeLiteral && text.matches("[A-Za-z][A-Za-z0-9_]*"))
            addName("%" + text, localOnly, found);
        for (Matcher m = VAR.matcher(text); m.find(); )
            addName(m.group(), localOnly, found);
        for (String name : found)
            names.add(removeLeading ? name.substring(1) : name);
    }

    /**
     * Adds the variables a state's args and condition refer to, as addVarNames does for a text.
     */
    public static void collectVarNames(TaskerState state, Set<String> names, boolean includeLiteral, boolean removeLeading) {
        for (int i = 0; i < state.getArgCount(); i++) {
            StateArg arg = state.getArg(i);
            String text = arg instanceof TextArg ? ((TextArg) arg).getValue() : arg instanceof IntArg ? ((IntArg) arg).getVariable() : null;
            if (text != null)
                addVarNames(text, includeLiteral, names, false, removeLeading);
        }
        if (state.hasCondition())
            addVarNames(state.getCondition().toBundle(0).toXml(), false, names, false, removeLeading);
    }

    /**
     * Whether the text refers to the variable, named without its % (see namesMatch).
     */
    public static boolean varChanged(String text, String varName, boolean anyPercent) {
        Set<String> found = new HashSet<>();
        addVarNames(text, false, found, false, true);
        for (String name : found)
            if (namesMatch(name, varName, anyPercent))
                return true;
        return false;
    }
}
