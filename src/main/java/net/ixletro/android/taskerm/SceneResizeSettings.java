package net.ixletro.android.taskerm;

import com.fenvolia.taskerm.util.TaskerApp;

import java.util.Collections;

// scenes that the user lets resize with their window (split screen, free form): names in the app's prefs
public class SceneResizeSettings {
    public static boolean isResizable(String sceneName) {
        return Util.getPrefs(TaskerApp.get()).getStringSet("resizableScenes", Collections.<String>emptySet()).contains(sceneName);
    }
}
