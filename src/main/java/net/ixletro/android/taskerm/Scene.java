package net.ixletro.android.taskerm;

public class Scene {
    public enum Style {None, Fade, Slide}

    /**
     * How a scene is shown, in the order of the choices of the show scene action (47).
     */
    public enum OverlayType {Dialog, DialogDimBehind, Overlay, OverlayBlocking, Activity, ActivityNoTitle, ActivityFullWindowNoTitle, ActivityFullDisplay}

    /**
     * Overlays are drawn over other apps, which needs SYSTEM_ALERT_WINDOW.
     */
    public static boolean needsOverlayPermission(OverlayType type) {
        return type == OverlayType.Overlay || type == OverlayType.OverlayBlocking;
    }
}
