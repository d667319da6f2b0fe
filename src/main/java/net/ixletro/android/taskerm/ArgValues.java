package net.ixletro.android.taskerm;

/**
 * The values of the action being edited, as the argument editor reads and writes them.
 */
public class ArgValues {
    private final TaskAction action;

    public ArgValues(TaskAction action) {
        this.action = action;
    }

    public int getArgCount() {
        return action.getArgCount();
    }

    public int getArgType(int i) {
        return action.getArgType(i);
    }

    public TaskIcon getIcon(int i) {
        return action.getIconArg(i);
    }

    // the text arg at i; a stand-alone placeholder for another type
    public TextArg getArg(int i) {
        return action.getTextArg(i);
    }

    public ConditionList getConditions() {
        return action.getCondition();
    }
}
