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

    public enum Op {
        Equals("="), NotEquals("!="), Matches("~"), NotMatches("!~"), LessThan("<"), GreaterThan(">"),
        IsSet("is set"), NotSet("not set");

        private final String label;

        Op(String label) {
            this.label = label;
        }
    }

    private static class Condition {
        String lhs;
        Op op;
        String rhs;
        BoolType bool;

        Condition(ActionBundle b) {
            lhs = b.getString("lhs");
            op = Op.values()[b.getInt("op")];
            rhs = b.getString("rhs");
            bool = BoolType.values()[b.getInt("bool")];
        }
    }

    private final List<Condition> conditions = new ArrayList<>();

    /**
     * Conditions under "c0", "c1" ..., each with lhs, op, rhs and the bool joining it to the ones
     * before.
     */
    public ConditionList(ActionBundle b) {
        for (int i = 0; b.containsKey(ActionBundle.indexedKey("c", i)); i++)
            conditions.add(new Condition(b.getBundle(ActionBundle.indexedKey("c", i))));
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
            cb.putString("lhs", c.lhs);
            cb.putInt("op", c.op.ordinal());
            cb.putString("rhs", c.rhs);
            cb.putInt("bool", c.bool.ordinal());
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
            String lhs = varReplace ? VarUtil.replaceVariables(c.lhs, extras, vls) : c.lhs;
            String rhs = varReplace ? VarUtil.replaceVariables(c.rhs, extras, vls) : c.rhs;
            boolean match = matchOne(c.op, lhs == null ? "" : lhs, rhs == null ? "" : rhs, errorLocation);
            result = i == 0 ? match : c.bool == BoolType.And ? result && match : result || match;
        }
        return result;
    }

    private static boolean matchOne(Op op, String lhs, String rhs, String errorLocation) {
        try {
            switch (op) {
                case Equals:
                    return lhs.equals(rhs);
                case NotEquals:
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
            Log.warn("Task", errorLocation + ": " + lhs + " " + op.label + " " + rhs + ": " + e.getMessage());
            return false;
        }
    }

    public boolean matchesFilter(FeatureSource filter) {
        for (Condition c : conditions)
            if (filter.matches(c.lhs) || filter.matches(c.rhs))
                return true;
        return false;
    }

    /**
     * E.g. "%n = 3 AND %x is set".
     */
    public String getDescription(Resources res) {
        String[] bools = ResourceStrings.getStringArray(res, R.array.condition_bools);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < conditions.size(); i++) {
            Condition c = conditions.get(i);
            if (i > 0)
                sb.append(' ').append(bools[c.bool.ordinal()]).append(' ');
            sb.append(c.lhs).append(' ').append(c.op.label);
            if (c.op != Op.IsSet && c.op != Op.NotSet)
                sb.append(' ').append(c.rhs);
        }
        return sb.toString();
    }
}
