package net.ixletro.android.taskerm;

import java.util.List;

/**
 * One state type: its id, name, category and key, then five values per param: the arg type (0
 * int, 1 text, 3 bool, 4 icon, 5 bundle), the label, the value spec (see ParamValues), the access
 * (0 unset, 1 private) and the range, 1 when the state's description shows the param. A bool
 * param starts with its range as its value.
 */
public class StateSpec {
    private final int id;
    private final int nameRes;
    private final int categoryId;
    private final String key;
    private final Object[] params;

    /**
     * The broadcasts that change the state are for the monitor, which registers its own receivers.
     */
    public StateSpec(int id, int nameRes, int categoryId, String action, String endAction, String key, Object... params) {
        this.id = id;
        this.nameRes = nameRes;
        this.categoryId = categoryId;
        this.key = key;
        this.params = params;
    }

    public int getId() {
        return id;
    }

    public int getNameRes() {
        return nameRes;
    }

    public int getCategory() {
        return categoryId;
    }

    /**
     * The name used in exports, e.g. "wifi_connect"; null for the states that have none.
     */
    public String getKey() {
        return key;
    }

    /**
     * As loaded by StateSpecRegistry.loadStateNames.
     */
    public String getName() {
        return StateSpecRegistry.getStateNameById(id);
    }

    public String getDescription() {
        return key;
    }

    public int getParamCount() {
        return params.length / 5;
    }

    public int getParamType(int index) {
        return (Integer) params[index * 5];
    }

    public int getParamNameRes(int index) {
        return (Integer) params[index * 5 + 1];
    }

    public String getParamSpec(int index) {
        return (String) params[index * 5 + 2];
    }

    public AccessBase.ParamSourceType getParamSourceType(int index) {
        return AccessBase.ParamSourceType.values()[(Integer) params[index * 5 + 3]];
    }

    public int getParamRange(int index) {
        return (Integer) params[index * 5 + 4];
    }

    /**
     * A missing arg gets the param's default.
     */
    public void readArg(int index, ActionBundle data, List<StateArg> args) {
        switch (getParamType(index)) {
            case 1:
                args.add(new TextArg(data, false));
                break;
            case 3:
                args.add(data == null ? new BoolArg(getParamRange(index)) : new BoolArg(data));
                break;
            case 4:
                args.add(new TaskIcon(data));
                break;
            case 5:
                args.add(new BundleArg(data));
                break;
            default:
                args.add(data == null ? new IntArg(ParamValues.getDefaultValue(getParamSpec(index))) : new IntArg(data));
        }
    }

    public void addDefaultArgs(List<StateArg> args) {
        for (int i = 0; i < getParamCount(); i++)
            readArg(i, null, args);
    }

    public void writeArgs(ActionBundle data, List<StateArg> args, int flags) {
        for (int i = 0; i < args.size(); i++)
            data.putBundle(ArgKeys.key(i), args.get(i).toBundle(flags));
    }
}
