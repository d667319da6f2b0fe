/*
 * Runs one created scene as an activity or a dialog window. onCreate reads the extras that
 * putLaunchExtras writes and picks the theme and window flags from the overlay type, some before
 * super.onCreate and some after it. It then binds this activity to the scene in SceneManager and
 * registers for the scene broadcasts. show builds the scene's views to fit the display and, for a
 * dialog, sizes and places the window. The scene name links SceneManager, the receiver and
 * onDestroy, which closes the scene once the activity finishes.
 */
package net.ixletro.android.taskerm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

/**
 * Shows a created scene as an activity or a dialog, as SceneManager.launchSceneActivity starts it.
 * Package broadcasts naming the scene hide it (HS), destroy (DE) or create (CE) one of its
 * elements, or show it again after SceneManager replaced it (SS).
 */
public class SceneActivity extends Activity {
    private static final String ACTION_PREFIX = "net.ixletro.android.tasker.";

    private String sceneName;
    private Scene.OverlayType type;
    private boolean dim;
    private boolean receiving;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every open scene activity registers for the same actions, so the "sn" extra is what
            // tells a broadcast's target apart; broadcasts naming other scenes are ignored.
            if (!sceneName.equals(intent.getStringExtra("sn")))
                return;
            // Stripping the prefix leaves the two-letter code, so ACTION_PREFIX + "HS" gives "HS".
            // A code not listed below does nothing.
            switch (intent.getAction().substring(ACTION_PREFIX.length())) {
                case "HS":
                    // Uses the broadcast's exit animation, else the one from the launch intent,
                    // else -1, which means none.
                    hide(intent.getIntExtra("exit_anim", getIntent().getIntExtra("exit_anim", -1)));
                    break;
                case "DE":
                    SceneManager.destroyElementFromIntent(SceneActivity.this, sceneName, intent);
                    break;
                case "CE":
                    SceneManager.createElementFromIntent(SceneActivity.this, sceneName, intent);
                    break;
                case "SS":
                    // Re-runs show so the scene's views are built again inside this same window.
                    show();
                    break;
            }
        }
    };

    /**
     * The extras that onCreate reads; the exit animation is left out when null.
     */
    public static void putLaunchExtras(Bundle b, Scene.OverlayType ot, String sceneName, int h, int v,
                                       Scene.SceneExitAnimation exitAnimation, boolean dim, int taskId) {
        // These keys must match what onCreate and show read: t, sn, ho, vo, exit_anim, dos and
        // stid.
        b.putString("t", ot.toString());
        b.putString("sn", sceneName);
        b.putInt("ho", h);
        b.putInt("vo", v);
        if (exitAnimation != null)
            b.putInt("exit_anim", exitAnimation.ordinal());
        b.putBoolean("dos", dim);
        b.putInt("stid", taskId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        sceneName = intent.getStringExtra("sn");
        // A missing type falls back to Activity; valueOf throws for a string that is not a
        // constant name.
        type = Scene.OverlayType.valueOf(intent.hasExtra("t") ? intent.getStringExtra("t") : Scene.OverlayType.Activity.toString());
        // DialogDimBehind always dims, even when the dos extra is false.
        dim = intent.getBooleanExtra("dos", false) || type == Scene.OverlayType.DialogDimBehind;
        // The theme has to be set before super.onCreate for it to apply to this window.
        if (isDialog())
            setTheme(android.R.style.Theme_Material_Light_Dialog_NoActionBar);
        super.onCreate(savedInstanceState);
        // Only the plain Activity type keeps its title. The feature request must come before
        // setContentView, which runs later in show.
        if (!isDialog() && type != Scene.OverlayType.Activity)
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (type == Scene.OverlayType.ActivityFullWindowNoTitle || type == Scene.OverlayType.ActivityFullDisplay)
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // In this case receiving stays false, so onDestroy skips unregistering, but it still calls
        // closeScene for the name because the activity is finishing.
        if (!SceneManager.hasScene(sceneName)) {
            Log.error("SceneActivity", "no created scene named " + sceneName);
            finish();
            return;
        }
        if (intent.hasExtra("stid"))
            SceneManager.getScene(sceneName).setTaskId(intent.getIntExtra("stid", -1));
        SceneManager.setSceneContext(sceneName, this);

        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"HS", "DE", "CE", "SS"})
            filter.addAction(ACTION_PREFIX + action);
        // From API 33 the export choice is passed when registering; RECEIVER_NOT_EXPORTED keeps
        // out broadcasts sent by other apps.
        if (Build.VERSION.SDK_INT >= 33)
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, filter);
        // Lets onDestroy unregister only a receiver that was actually registered.
        receiving = true;

        show();
    }

    private boolean isDialog() {
        return type == Scene.OverlayType.Dialog || type == Scene.OverlayType.DialogDimBehind;
    }

    /**
     * Builds the scene's views for this window and shows them; again after the scene was
     * replaced or the window was resized.
     */
    protected void show() {
        Scene scene = SceneManager.getScene(sceneName);
        if (scene == null) {
            finish();
            return;
        }
        scene.setOverlayType(type);
        SceneManager.registerSceneEventListener(this, scene);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // The scene is scaled against the display's pixel size; full-display types fill the
        // display instead of only shrinking to fit it.
        SceneManager.initShowScene(this, scene, dm.widthPixels, dm.heightPixels, Scene.isFullDisplay(type), "SceneActivity");
        setContentView(scene.getParentView());
        if (isDialog()) {
            // a dialog has the scene's size, at the offsets that the overlays use
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.width = scene.getWidth();
            params.height = scene.getHeight();
            params.gravity = Gravity.TOP | Gravity.LEFT;
            // When the offset extras are absent, 100 is used for each.
            params.x = SceneManager.computeOverlayPosition(dm.widthPixels, scene.getWidth(), getIntent().getIntExtra("ho", 100), false);
            params.y = SceneManager.computeOverlayPosition(dm.heightPixels, scene.getHeight(), getIntent().getIntExtra("vo", 100), false);
            getWindow().setAttributes(params);
            if (dim)
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            else
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        scene.setVisible(true);
        SceneManager.setShownAsOverlay(sceneName, false);
    }

    // exitAnimation: an ordinal of Scene.SceneExitAnimation, -1 for none
    private void hide(int exitAnimation) {
        // overridePendingTransition is called after finish so it applies to this activity leaving;
        // 0 for the entering side means no animation there.
        finish();
        if (exitAnimation == Scene.SceneExitAnimation.Fade.ordinal())
            overridePendingTransition(0, R.anim.fadeout);
        else if (exitAnimation == Scene.SceneExitAnimation.Slide.ordinal())
            overridePendingTransition(0, android.R.anim.slide_out_right);
        else
            overridePendingTransition(0, 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (receiving)
            unregisterReceiver(receiver);
        // Closes the scene only when the activity is really ending, not when it is destroyed to be
        // recreated, for example on a configuration change.
        if (isFinishing() && sceneName != null)
            SceneManager.closeScene(this, sceneName);
    }
}
