package com.fenvolia.taskerm.profile;

// a variable that a task declares, with its value, a description and the type its value is picked by
public class ProfileVariable {
    private final String name;
    private String value;
    private final String description;
    private final ProfileVariableType type;
    private TaskReference owner;

    public ProfileVariable(final String name, final String value, final String description, final ProfileVariableType type) {
        this.name = name;
        this.value = value;
        this.description = description;
        this.type = type;
    }

    public String getName() { return name; }
    public String getValue() { return value; }
    public void setValue(final String value) { this.value = value; }
    public String getDescription() { return description; }
    public ProfileVariableType getType() { return type; }
    public void setOwner(final TaskReference owner) { this.owner = owner; }
}
