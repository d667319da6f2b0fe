package net.ixletro.android.taskerm;

/**
 * One comparison of an action's condition: left operator right, as the user typed them.
 */
public class Condition {
    private final Expr.Op operator;
    private final String left;
    private final String right;

    // a new row: empty sides compared with =
    public Condition() {
        this(Expr.Op.EqualsString, "", "");
    }

    public Condition(Expr.Op operator, String left, String right) {
        this.operator = operator;
        this.left = left;
        this.right = right;
    }

    public Expr.Op getOperator() {
        return operator;
    }

    public String getLeft() {
        return left;
    }

    public String getRight() {
        return right;
    }
}
