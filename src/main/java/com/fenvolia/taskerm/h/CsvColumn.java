package com.fenvolia.taskerm.h;

import java.util.List;

// a column index and the lines it is read from
public class CsvColumn {
    private final int index;
    private final List<String> values;

    public CsvColumn(int index, List<String> values) {
        this.index = index;
        this.values = values;
    }

    public int getIndex() {
        return index;
    }

    public List<String> getValues() {
        return values;
    }
}
