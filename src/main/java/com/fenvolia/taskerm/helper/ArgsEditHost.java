package com.fenvolia.taskerm.helper;

import net.ixletro.android.taskerm.TaskStoreView;

import java.util.Collections;
import java.util.List;

// what an argument editor offers the helpers that work for it
public interface ArgsEditHost {
    TaskStoreView getTaskStore();

    // names the variable picker offers besides the stored ones, e.g. those of the scene being edited
    default List<String> getExtraVariables() {
        return Collections.emptyList();
    }
}
