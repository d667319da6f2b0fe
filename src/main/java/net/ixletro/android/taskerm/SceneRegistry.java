package net.ixletro.android.taskerm;

// scenes that the app's own actions build (menu action 551 among them), so no user scene is needed
public class SceneRegistry {
    private static final String[] BUILTIN = { "Menu", "Popup" };

    public static boolean isBuiltin(final String sceneName) {
        for (final String name : BUILTIN) {
            if (name.equals(sceneName))
                return true;
        }
        return false;
    }
}
