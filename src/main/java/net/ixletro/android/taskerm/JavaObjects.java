package net.ixletro.android.taskerm;

import android.content.Context;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;

// names that Java-call actions (code 664) can use: objects the app provides, classes and hints
public class JavaObjects {
    public enum LookupKind { Obj, Both }

    public static class LookupResult {
        public String type;
        public String name;
        // not a Java name at all
        public boolean error;
        // no object of that name is known
        public boolean missing;
        // a short class name that stands for its full name
        public boolean aliased;
    }

    // objects every Java call can use without creating them, name to type
    private static final HashMap<String, String> provided = new HashMap<>();

    public static synchronized void init(final Context c) {
        if (provided.isEmpty())
            provided.put("context", Context.class.getName());
    }

    public static boolean isKnownVariable(final String name) { return provided.containsKey(name); }

    public static boolean isObjectType(final String type) {
        return type != null && type.length() > 0 && !isPrimitive(type) && !type.equals(Void.class.getName());
    }

    private static boolean isPrimitive(final String type) {
        switch (type) {
            case "void": case "boolean": case "byte": case "char": case "short": case "int": case "long": case "float": case "double":
                return true;
        }
        return false;
    }

    private static Class<?> findClass(final String name) {
        for (final String candidate : new String[] { name, "java.lang." + name }) {
            try {
                return Class.forName(candidate);
            } catch (ClassNotFoundException | LinkageError e) {
                // try the next
            }
        }
        return null;
    }

    // the value of a static field written Class.FIELD, or null
    public static Object getSystemValue(final String name) {
        final int dot = name.lastIndexOf('.');
        final Class<?> cls = dot > 0 ? findClass(name.substring(0, dot)) : null;
        if (cls != null) {
            try {
                final Field f = cls.getField(name.substring(dot + 1));
                if (Modifier.isStatic(f.getModifiers()))
                    return f.get(null);
            } catch (ReflectiveOperationException e) {
                Log.d("JavaObjects", "getSystemValue: " + name + ": " + e);
            }
        }
        return null;
    }

    /**
     * An object name is looked up in hints, then among the provided objects, then as a class.
     * With LookupKind.Obj a name found nowhere is missing; with Both it may be a new object.
     */
    public static LookupResult lookup(final Context c, final String name, final LookupKind kind, final HashMap<String, String> hints, final String tag) {
        if (c != null)
            init(c);
        final LookupResult r = new LookupResult();
        r.name = name;
        if (name == null || !name.matches("[A-Za-z_$][\\w$.]*")) {
            Log.d("JavaObjects", tag + ": bad name: " + name);
            r.error = true;
        } else if (hints != null && hints.containsKey(name))
            r.type = hints.get(name);
        else if (provided.containsKey(name))
            r.type = provided.get(name);
        else {
            final Class<?> cls = findClass(name);
            if (cls != null) {
                r.type = cls.getName();
                r.aliased = !r.type.equals(name);
                r.name = r.type;
            } else
                r.missing = kind == LookupKind.Obj;
        }
        return r;
    }
}
