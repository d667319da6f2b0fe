package net.ixletro.android.taskerm;

import android.content.Context;
import android.os.Bundle;
import android.widget.EditText;

import com.fenvolia.taskerm.util.TaskerApp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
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

    private static final Pattern REF = Pattern.compile("%%?[A-Za-z][A-Za-z0-9_]*");

    /**
     * The elements %name1, %name2 ... up to the first unset one. A name that is no array but is set
     * gives its value as the one element when plainAsSingle; skipEmpty leaves out empty elements.
     */
    public static List<String> getArrayElements(Context context, String name, boolean plainAsSingle, boolean skipEmpty, Bundle locals) {
        List<String> elements = new ArrayList<>();
        String value;
        for (int i = 1; (value = resolveVar(context, name + i, locals)) != null; i++) {
            if (!skipEmpty || !value.isEmpty())
                elements.add(value);
        }
        if (elements.isEmpty() && plainAsSingle && (value = resolveVar(context, name, locals)) != null)
            elements.add(value);
        return elements;
    }

    /**
     * The variable references in the text in order, a %%name reference (one naming another) as a
     * whole.
     */
    public static Collection<String> getReferencedVars(String text) {
        List<String> refs = new ArrayList<>();
        for (Matcher m = REF.matcher(text); m.find(); )
            refs.add(m.group());
        return refs;
    }

    /**
     * The name as written when the variable is not set, as replaceVariables leaves it.
     */
    public static String getVariableValue(Context context, String name, Bundle locals) {
        String value = resolveVar(context, name, locals);
        return value == null ? name : value;
    }

    /**
     * Sets a global variable; a null value clears it.
     */
    public static void setVariable(Context context, String name, String value, String callerTag) {
        Log.debug(callerTag, "set " + name);
        new VariableStore(context).set(name.startsWith("%") ? name.substring(1) : name, value);
    }

    // Scenes: the variables of element events and tests

    // the scene and element that the variables belong to, under a key that is no variable
    public static void putScope(String scope, Bundle vars) {
        vars.putString("scope", scope);
    }

    // the names of the variables the bundle holds
    public static List<String> toVarList(Bundle vars) {
        List<String> names = new ArrayList<>();
        for (String key : vars.keySet()) {
            if (key.startsWith("%"))
                names.add(key);
        }
        return names;
    }

    /**
     * A local variable is set in taskVars, a global one in VariableStore. Without replace, a set
     * variable keeps its value.
     */
    public static void setVar(Context context, String name, String value, boolean replace, Bundle taskVars, String caller) {
        String key = name.startsWith("%") ? name : "%" + name;
        if (!replace && resolveVar(context, key, taskVars) != null)
            return;
        if (isLocalName(key))
            taskVars.putString(key, value);
        else
            setVariable(context, key, value, caller);
    }

    /**
     * With pattern, name is a regular expression and every variable whose name (with its %)
     * matches it is cleared. A global variable is cleared only with globalsToo.
     */
    public static void clearVar(Context context, String name, boolean pattern, boolean globalsToo, Bundle taskVars) {
        String key = name.startsWith("%") || pattern ? name : "%" + name;
        for (String local : new ArrayList<>(taskVars.keySet())) {
            if (pattern ? local.matches(key) : local.equals(key))
                taskVars.remove(local);
        }
        if (globalsToo) {
            VariableStore globals = new VariableStore(context);
            for (String global : globals.getNames()) {
                if (!isLocalName(global) && (pattern ? ("%" + global).matches(key) : key.equals("%" + global)))
                    globals.set(global, null);
            }
        }
    }

    // Argument editors: the variable picker and the checks of typed names

    private static final Pattern ARRAY_REF = Pattern.compile("%[A-Za-z][A-Za-z0-9_]*\\((.*)\\)");

    /**
     * The user's variables are the global ones, sorted by name with their %; indices gets each one's
     * index for getName and isAvailable. Either list may be null. None changes by itself, so dynamic
     * lists the same ones.
     */
    public static void getUserVariables(Context context, List<String> names, List<Integer> indices, boolean dynamic) {
        List<String> all = userVariables(context);
        for (int i = 0; i < all.size(); i++) {
            if (names != null)
                names.add(all.get(i));
            if (indices != null)
                indices.add(i);
        }
    }

    private static List<String> userVariables(Context context) {
        List<String> names = new ArrayList<>();
        for (String name : new VariableStore(context).getNames())
            names.add("%" + name);
        Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
        return names;
    }

    // picker entries before the user's variables come as negative indices and are always there
    public static boolean isAvailable(Context context, int index) {
        return index < userVariables(context).size();
    }

    public static String getName(int index) {
        return userVariables(TaskerApp.get()).get(index);
    }

    public static void insertVariable(Context context, String name, EditText editText) {
        CollectionUtil.insertText(editText, name);
    }

    public static void onVariableChosen(Context context, int index) {
        Log.debug("VarUtil", "variable picked: " + index);
    }

    // what the picker lists before the user's variables: the extra names, then the actions' ones
    public static Collection<String> getBuiltInLabels(Context context, ArrayList<String> actionLabels, List<String> extraLabels) {
        Set<String> labels = new LinkedHashSet<>(extraLabels);
        labels.addAll(actionLabels);
        return labels;
    }

    // "%arr(...)", a reference to an array or to part of it
    public static boolean isArray(String text) {
        return ARRAY_REF.matcher(text).matches();
    }

    // one element: "%arr(2)" or "%arr(%i)"
    public static boolean isArrayElement(String text) {
        Matcher m = ARRAY_REF.matcher(text);
        return m.matches() && m.group(1).matches("[0-9]+|" + VAR.pattern());
    }

    public static boolean isValidReference(String text) {
        return isVariable(text) || isArrayElement(text);
    }

    // built-in variables are named in capitals, e.g. %TIME; none of them changes by itself
    public static boolean isBuiltIn(String name) {
        return name.matches("%[A-Z][A-Z0-9]*");
    }

    public static boolean isDynamic(String name) {
        return false;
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
