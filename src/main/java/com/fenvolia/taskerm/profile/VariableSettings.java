package com.fenvolia.taskerm.profile;

import java.util.List;

// the task variables as the task properties dialog hands them back, read from JSON
public class VariableSettings {
    private List<ProfileVariable> variables;

    // what the task keeps and saves under "pv"
    public ProfileVariables getTaskVariables() {
        return new ProfileVariables(variables);
    }
}
