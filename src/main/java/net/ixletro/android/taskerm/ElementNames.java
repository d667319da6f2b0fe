package net.ixletro.android.taskerm;

// names that scene events report
public class ElementNames {
    // the element name that events of the scene itself report
    public static String getSceneElementName() {
        return "__scene";
    }
}
