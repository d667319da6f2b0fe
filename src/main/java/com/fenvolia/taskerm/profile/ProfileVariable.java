package com.fenvolia.taskerm.profile;

// a variable that a task declares, with its value and a description
public class ProfileVariable {
    private final String name;
    private String value;
    private final String description;
    private TaskReference owner;

    public ProfileVariable(final String name, final String value, final String description) {
        this.name = name;
        this.value = value;
        this.description = description;
    }

    public String getName() { return name; }
    public String getValue() { return value; }
    public String getDescription() { return description; }
    public void setOwner(final TaskReference owner) { this.owner = owner; }
}
