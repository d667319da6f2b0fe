package net.ixletro.android.taskerm;

import android.content.Context;

// the user's switch for the UI lock; on unless turned off
public class UiLockSettings {
    private final boolean enabled;

    private UiLockSettings(final boolean enabled) {
        this.enabled = enabled;
    }

    public static UiLockSettings of(final Context context) {
        return new UiLockSettings(CollectionUtil.getPrefs(context).getBoolean("lcE", true));
    }

    public boolean isEnabled() { return enabled; }
}
