package net.ixletro.android.taskerm;

/**
 * The rows of a fixed editor form: per row its type (1 text, 3 check box, 4 icon), label resource,
 * key and flags.
 */
public class ArgSpec {
    private final int count;
    private final Object[] rows;

    public ArgSpec(int count, Object... rows) {
        this.count = count;
        this.rows = rows;
    }

    public int count() {
        return count;
    }

    public int type(int row) {
        return (Integer) rows[row * 4];
    }

    public int labelRes(int row) {
        return (Integer) rows[row * 4 + 1];
    }

    public String key(int row) {
        return (String) rows[row * 4 + 2];
    }
}
