package net.ixletro.android.taskerm;

import java.util.List;

/**
 * One action's definition: its code, name and help key, and per arg its type, name, hint, default
 * and state.
 */
public class ActionSpec {
    private final int code;
    private final int nameRes;
    private final String helpKey;
    private final Object[] argDefs;

    /**
     * argDefs holds five values per arg: type (0 int, 1 text, 2 app, 3 bool, 4 icon, 5 bundle, 6
     * resource), name resource, hint, default and state (1 = active, shown in descriptions). The
     * default is an int for int and bool args (1 = true); a text arg may have a String default.
     */
    public ActionSpec(int code, int nameRes, int category, int flags, String helpKey, Object... argDefs) {
        this.code = code;
        this.nameRes = nameRes;
        this.helpKey = helpKey;
        this.argDefs = argDefs;
    }

    public int getCode() {
        return code;
    }

    public int getNameRes() {
        return nameRes;
    }

    public String getHelpKey() {
        return helpKey;
    }

    public int getArgCount() {
        return argDefs.length / 5;
    }

    private Object def(int i, int field) {
        return argDefs[i * 5 + field];
    }

    /**
     * -1 for an index past the spec's args.
     */
    public int getArgType(int i) {
        return i >= 0 && i < getArgCount() ? (Integer) def(i, 0) : -1;
    }

    public int getArgNameRes(int i) {
        return (Integer) def(i, 1);
    }

    public String getArgHint(int i) {
        return (String) def(i, 2);
    }

    public int getDefaultInt(int i) {
        Object d = def(i, 3);
        return d instanceof Integer ? (Integer) d : 0;
    }

    public int getArgState(int i) {
        return (Integer) def(i, 4);
    }

    public void setDefaults(List<ActionArg> args) {
        for (int i = 0; i < getArgCount(); i++)
            args.add(createDefault(i));
    }

    private ActionArg createDefault(int i) {
        switch (getArgType(i)) {
            case 0:
                return new IntArg(getDefaultInt(i));
            case 1:
                return new TextArg(def(i, 3) instanceof String ? (String) def(i, 3) : "");
            case 2:
                return new AppArg();
            case 3:
                return new BoolArg(getDefaultInt(i));
            case 4:
                return new TaskIcon();
            case 5:
                return new BundleArg();
            default:
                return new ResourceArg();
        }
    }

    /**
     * Appends arg i, read from b by the spec's type; a null b gives the default.
     */
    public void loadArg(int i, ActionBundle b, List<ActionArg> args) {
        if (b == null) {
            args.add(createDefault(i));
            return;
        }
        switch (getArgType(i)) {
            case 0:
                args.add(new IntArg(b));
                break;
            case 1:
                args.add(new TextArg(b, true));
                break;
            case 2:
                args.add(new AppArg(b));
                break;
            case 3:
                args.add(new BoolArg(b));
                break;
            case 4:
                args.add(new TaskIcon(b));
                break;
            case 5:
                args.add(new BundleArg(b));
                break;
            default:
                args.add(new ResourceArg(b));
        }
    }

    /**
     * Writes each arg under ArgKeys.key(i), as the loader reads them.
     */
    public void saveArgs(ActionBundle bundle, List<ActionArg> args, int version, boolean isFlowControl) {
        for (int i = 0; i < args.size(); i++)
            bundle.putBundle(ArgKeys.key(i), args.get(i).toBundle(0));
    }
}
