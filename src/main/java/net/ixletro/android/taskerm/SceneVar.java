package net.ixletro.android.taskerm;

// a variable that a scene event hands to the task it runs, e.g. %element_name
public class SceneVar {
    public String name;
    public String value;

    public SceneVar(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
