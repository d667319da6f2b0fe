package net.ixletro.android.taskerm;

/**
 * The call text of the Java function action (664), arg 2: "what{returnType (argType, ...)}", where
 * what is a method name, "new" for a constructor or "assign" for a plain assignment, e.g.
 * "concat{java.lang.String (java.lang.String)}".
 */
public class JavaSignatures {

    /**
     * {what, signature}, or null when the text is not of that form.
     */
    public static String[] parseCall(String call) {
        int brace = call == null ? -1 : call.indexOf('{');
        if (brace < 1 || !call.endsWith("}"))
            return null;
        return new String[]{call.substring(0, brace), call.substring(brace + 1, call.length() - 1)};
    }

    /**
     * The arg types of a call text; null when it does not parse.
     */
    public static String[] splitArgs(String call) {
        String[] parts = parseCall(call);
        return parts == null ? null : getArgTypes(parts[1], false);
    }

    public static String[] getArgTypes(String signature, boolean simpleNames) {
        int open = signature.indexOf('(');
        int close = signature.lastIndexOf(')');
        String list = open < 0 || close < open ? "" : signature.substring(open + 1, close).trim();
        String[] types = list.isEmpty() ? new String[0] : list.split("\\s*,\\s*");
        if (simpleNames)
            for (int i = 0; i < types.length; i++)
                types[i] = getSimpleName(types[i]);
        return types;
    }

    /**
     * void comes back as java.lang.Void, the type of what a void method returns.
     */
    public static String getReturnType(String signature, boolean simpleNames) {
        int open = signature.indexOf('(');
        String type = (open < 0 ? signature : signature.substring(0, open)).trim();
        if (type.equals("void"))
            type = Void.class.getCanonicalName();
        return simpleNames ? getSimpleName(type) : type;
    }

    /**
     * "java.lang.String[]" gives "String[]".
     */
    public static String getSimpleName(String type) {
        return type.substring(type.lastIndexOf('.') + 1);
    }
}
