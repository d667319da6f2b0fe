package net.ixletro.android.taskerm;

import android.content.res.Configuration;

/**
 * A scene activity that may be resized with its window: it keeps running through size changes
 * and lays the scene out again for the new size.
 */
public class SceneActivityResize extends SceneActivity {
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        show();
    }
}
