package net.ixletro.android.taskerm;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.PatternSyntaxException;

/**
 * An action's condition: comparisons of two texts, joined left to right by and/or. Variables in
 * both sides are replaced before comparing.
 */
public class ConditionList {
    public enum BoolType {And, Or}

    private final List<Condition> conditions = new ArrayList<>();
    // bools.get(i) joins condition i to the ones before it
    private final List<BoolType> bools = new ArrayList<>();

    /**
     * Conditions under "c0", "c1" ..., each with lhs, op, rhs and the bool joining it to the ones
     * before.
     */
    public ConditionList(ActionBundle b) {
        for (int i = 0; b.containsKey(ActionBundle.indexedKey("c", i)); i++) {
            ActionBundle c = b.getBundle(ActionBundle.indexedKey("c", i));
            conditions.add(new Condition(Expr.Op.values()[c.getInt("op")], c.getString("lhs"), c.getString("rhs")));
            bools.add(BoolType.values()[c.getInt("bool")]);
        }
    }

    /**
     * Before save version 5 an action held one condition in its own lhs, op and rhs keys. Null
     * when it has none.
     */
    public static ConditionList fromLegacy(ActionBundle action) {
        if (!action.containsKey("lhs"))
            return null;
        ActionBundle b = new ActionBundle("ConditionList", 1);
        b.putBundle("c0", action);
        return new ConditionList(b);
    }

    public ActionBundle toBundle(int version) {
        ActionBundle b = new ActionBundle("ConditionList", 1);
        for (int i = 0; i < conditions.size(); i++) {
            Condition c = conditions.get(i);
            ActionBundle cb = new ActionBundle("Condition", 1);
            cb.putString("lhs", c.getLeft());
            cb.putInt("op", c.getOperator().ordinal());
            cb.putString("rhs", c.getRight());
            cb.putInt("bool", bools.get(i).ordinal());
            b.putBundle(ActionBundle.indexedKey("c", i), cb);
        }
        return b;
    }

    /**
     * Local variables come from extras, global ones from vls (the app's store when null). A bad
     * pattern or a non-number in a < or > test is logged with errorLocation and does not match.
     */
    public boolean matches(Context context, boolean varReplace, VariableStore vls, Bundle extras, String errorLocation) {
        if (varReplace && vls == null)
            vls = new VariableStore(context);
        boolean result = true;
        for (int i = 0; i < conditions.size(); i++) {
            Condition c = conditions.get(i);
            String lhs = varReplace ? VarUtil.replaceVariables(c.getLeft(), extras, vls) : c.getLeft();
            String rhs = varReplace ? VarUtil.replaceVariables(c.getRight(), extras, vls) : c.getRight();
            boolean match = matchOne(c.getOperator(), lhs == null ? "" : lhs, rhs == null ? "" : rhs, errorLocation);
            result = i == 0 ? match : bools.get(i) == BoolType.And ? result && match : result || match;
        }
        return result;
    }

    private static boolean matchOne(Expr.Op op, String lhs, String rhs, String errorLocation) {
        try {
            switch (op) {
                case EqualsString:
                    return lhs.equals(rhs);
                case NotEqualsString:
                    return !lhs.equals(rhs);
                case Matches:
                    return lhs.matches(rhs);
                case NotMatches:
                    return !lhs.matches(rhs);
                case LessThan:
                    return Double.parseDouble(lhs) < Double.parseDouble(rhs);
                case GreaterThan:
                    return Double.parseDouble(lhs) > Double.parseDouble(rhs);
                case IsSet:
                    return !VarUtil.isVariable(lhs);
                default:
                    return VarUtil.isVariable(lhs);
            }
        } catch (NumberFormatException | PatternSyntaxException e) {
            Log.warn("Task", errorLocation + ": " + lhs + " " + op + " " + rhs + ": " + e.getMessage());
            return false;
        }
    }

    public boolean matchesFilter(FeatureSource filter) {
        for (Condition c : conditions)
            if (filter.matches(c.getLeft()) || filter.matches(c.getRight()))
                return true;
        return false;
    }

    /**
     * E.g. "%n = 3 AND %x is set".
     */
    public String getDescription(Resources res) {
        String[] boolLabels = getBoolLabels(res);
        String[] opLabels = ResourceStrings.getStringArray(res, R.array.condition_operators);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < conditions.size(); i++) {
            Condition c = conditions.get(i);
            if (i > 0)
                sb.append(' ').append(boolLabels[bools.get(i).ordinal()]).append(' ');
            sb.append(c.getLeft()).append(' ').append(opLabels[c.getOperator().ordinal()]);
            if (!Expr.isUnary(c.getOperator()))
                sb.append(' ').append(c.getRight());
        }
        return sb.toString();
    }

    // an empty list, filled by the condition editor
    public ConditionList() {
    }

    public void addCondition(Condition condition) {
        conditions.add(condition);
        if (bools.size() < conditions.size())
            bools.add(defaultBoolType());
    }

    /**
     * from and to are neighbours: the bool joins condition to with the ones before it. The editor
     * sets it before it adds condition to.
     */
    public void setBool(int from, int to, BoolType boolType) {
        while (bools.size() <= to)
            bools.add(defaultBoolType());
        bools.set(to, boolType);
    }

    public BoolType getBool(int from, int to) {
        return bools.get(to);
    }

    public int size() {
        return conditions.size();
    }

    public Condition get(int index) {
        return conditions.get(index);
    }

    public static BoolType defaultBoolType() {
        return BoolType.And;
    }

    // the position of the type in the bool label arrays
    public static int boolIndex(BoolType boolType) {
        return boolType.ordinal();
    }

    public static String[] getBoolLabels(Resources res) {
        return ResourceStrings.getStringArray(res, R.array.condition_bools);
    }

    public static String[] getBoolLabelsLong(Resources res) {
        return ResourceStrings.getStringArray(res, R.array.condition_bools_long);
    }
}
