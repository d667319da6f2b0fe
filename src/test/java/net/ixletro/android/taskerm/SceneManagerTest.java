/*
 * Robolectric tests of SceneManager's scene lifecycle: creating scenes taken from the
 * ProjectLookup store, replacing them by version, destroying them while keeping their variables,
 * showing them as overlays through MonitorService or inside a SceneActivity, running tasks on
 * element events through ExecuteService, and computing overlay positions. Tests store scenes with
 * storedScene() and tasks with storedTask(), then drive the services by hand: each started service
 * intent is taken from the shadow application and handed to a built service, because Robolectric
 * only records such starts. setUp grants the overlay permission, and tearDown destroys all scenes
 * and clears any handler, so no state carries into the next test.
 */
package net.ixletro.android.taskerm;

import static net.ixletro.android.taskerm.SceneTestUtil.element;
import static net.ixletro.android.taskerm.SceneTestUtil.scene;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SceneManagerTest {
    private Application app;
    private ProjectLookup store;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Scenes and tasks merged into this store are what getScene and the executor look up.
        store = ProjectLookup.getStore(app);
        // Overlay tests need the permission; the refusal test turns it off again itself.
        ShadowSettings.setCanDrawOverlays(true);
    }

    @After
    public void tearDown() {
        SceneManager.destroyAllScenes(app);
        // Drops the message handler, so later tests post nothing to a list from a finished test.
        SceneManager.setHandler(null);
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // a scene from the store with a button "b" and a slider "sl" (0 to 10)
    private Scene storedScene(String name, int version, int tapTask, int changeTask) {
        // The task ids go into "tap" and "chg"; tests that run no tasks pass -1.
        ActionBundle button = element("BUTTON", "b", 0, 0, 100, 40);
        button.putInt("tap", tapTask);
        ActionBundle slider = element("SLIDER", "sl", 0, 50, 150, 40);
        slider.putInt("chg", changeTask);
        slider.putInt("max", 10);
        ActionBundle b = scene(name, 200, 100, button, slider);
        // replaceScene compares this version number to decide whether to swap the scene.
        b.putInt("ver", version);
        store.mergeScene(new Scene(b));
        // Returns the scene as the store gives it back after the merge.
        return store.getScene(name);
    }

    /**
     * Extras as showSceneFromBundle reads them: key t carries the overlay type's name, and ho and
     * vo carry h and v.
     */
    private Bundle overlayExtras(Scene.OverlayType type, int h, int v) {
        Bundle b = new Bundle();
        b.putString("t", type.toString());
        b.putInt("ho", h);
        b.putInt("vo", v);
        return b;
    }

    // the command that SceneManager sent, run by the monitor service
    private MonitorService runMonitorCommand() {
        // Takes the oldest start not yet consumed; checking the component catches a command sent
        // to another service.
        Intent command = shadowOf(app).getNextStartedService();
        assertEquals(MonitorService.class.getName(), command.getComponent().getClassName());
        // The command is delivered with flags 0 and start id 1, then the looper is idled so the
        // work it posts is done.
        MonitorService service = Robolectric.buildService(MonitorService.class, command).create().startCommand(0, 1).get();
        idle();
        return service;
    }

    @Test
    public void createQueryReplaceAndDestroySceneFromTheStore() {
        List<Integer> messages = new ArrayList<>();
        // Records each message code on the main looper; the codes only arrive after idling, so the
        // list is checked at the end.
        SceneManager.setHandler(new Handler(Looper.getMainLooper(), m -> messages.add(m.what)));
        Scene scene = storedScene("s1", 1, -1, -1);
        Bundle vars = new Bundle();
        vars.putString("%colour", "red");

        // The variables become the scene's bundle, read back below by getSceneBundle.
        assertTrue(SceneManager.createScene(app, scene, vars));
        assertFalse("the name is taken", SceneManager.createScene(app, store.getScene("s1"), new Bundle()));
        assertSame(scene, SceneManager.getScene("s1"));
        assertEquals(1, SceneManager.getSceneCount());
        assertFalse(SceneManager.isSceneVisible("s1"));
        assertEquals("red", SceneManager.getSceneBundle("s1").getString("%colour"));

        // A scene with the same version is no replacement and leaves the live scene in place.
        SceneManager.replaceScene(app, store.getScene("s1"));
        idle();
        assertSame("the same version is no replacement", scene, SceneManager.getScene("s1"));
        // Version 2 replaces the scene but keeps the variables of the one it replaces.
        SceneManager.replaceScene(app, storedScene("s1", 2, -1, -1));
        idle();
        Scene replaced = SceneManager.getScene("s1");
        assertNotSame(scene, replaced);
        assertEquals(2, replaced.getVersion());
        assertEquals("red", SceneManager.getSceneBundle("s1").getString("%colour"));

        assertTrue(SceneManager.destroyScene(app, "s1", true));
        assertFalse(SceneManager.hasScene("s1"));
        assertFalse(SceneManager.destroyScene(app, "s1", true));
        // After a destroy with true, the variables are kept and can be taken exactly once.
        assertEquals("red", SceneManager.takeSavedBundle("s1").getString("%colour"));
        assertNull("taken once", SceneManager.takeSavedBundle("s1"));
        idle();
        // Two ADDED messages, for creation and for the version 2 replacement, then one REMOVED for
        // the destroy; the same-version replace sent none.
        assertEquals(Arrays.asList(SceneManager.MSG_SCENE_ADDED, SceneManager.MSG_SCENE_ADDED, SceneManager.MSG_SCENE_REMOVED), messages);
    }

    @Test
    public void overlayShownThroughMonitorServiceLaidOutAgainAfterRotationAndHidden() {
        Scene scene = storedScene("s2", 1, -1, -1);
        SceneManager.createScene(app, scene, new Bundle());

        // 200: flush with the right edge, 0: the top
        SceneManager.startShowOverlayScene(app, "s2", Scene.OverlayType.OverlayBlocking, 200, 0, 7, false, false, false, false);
        // The show is only queued; the scene appears once the monitor service runs the command.
        MonitorService service = runMonitorCommand();
        assertTrue(scene.isVisible());
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        Point display = new Point();
        wm.getDefaultDisplay().getSize(display);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) scene.getParentView().getLayoutParams();
        // The scene is 200 wide, so a right-edge offset puts x at the display width minus 200.
        assertEquals(display.x - 200, params.x);
        assertEquals(0, params.y);
        // A blocking overlay must not carry FLAG_NOT_TOUCHABLE, or taps would pass through it.
        assertEquals(0, params.flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

        // an element made while the overlay shows goes through the monitor service too
        assertTrue(SceneManager.createElement(app, "s2", element("TEXT", "t", 0, 0, 50, 20).toXml(), true));
        // createElement reports success at once, yet the element only exists after the service has
        // run.
        assertFalse(scene.hasElement("t"));
        runMonitorCommand();
        assertTrue(scene.getElement("t").hasView());

        // After the rotation the service recomputes the position from the new display width and
        // keeps the window attached.
        RuntimeEnvironment.setQualifiers("+land");
        service.onConfigurationChanged(app.getResources().getConfiguration());
        idle();
        wm.getDefaultDisplay().getSize(display);
        params = (WindowManager.LayoutParams) scene.getParentView().getLayoutParams();
        assertEquals(display.x - 200, params.x);
        assertTrue(scene.getParentView().isAttachedToWindow());

        // Hiding removes the overlay window, so the parent view is detached.
        assertTrue(SceneManager.hideScene(app, "s2", null, "test"));
        idle();
        assertFalse(scene.isVisible());
        assertFalse(scene.getParentView().isAttachedToWindow());
    }

    @Test
    public void overlayRefusedWithoutPermissionAsksForIt() {
        ShadowSettings.setCanDrawOverlays(false);
        Scene scene = storedScene("s3", 1, -1, -1);
        SceneManager.createScene(app, scene, new Bundle());

        // The show is refused and the settings screen for the overlay permission is started
        // instead.
        assertFalse(SceneManager.showSceneFromBundle(app, "s3", overlayExtras(Scene.OverlayType.Overlay, 0, 0)));
        idle();
        assertFalse(scene.isVisible());
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void overlayWhoseWindowIsRefusedIsNotReportedShown() {
        Scene scene = storedScene("s4", 1, -1, -1);
        SceneManager.createScene(app, scene, new Bundle());
        WindowManager real = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        // A WindowManager whose addView throws BadTokenException and which hands every other call
        // to the real one.
        WindowManager refusing = (WindowManager) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WindowManager.class}, (proxy, method, args) -> {
                    if (method.getName().equals("addView"))
                        throw new WindowManager.BadTokenException("no token");
                    return method.invoke(real, args);
                });
        // Returns itself as the application context, so code that switches to the application
        // context still gets the refusing window manager.
        Context context = new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                return this;
            }

            @Override
            public Object getSystemService(String name) {
                return WINDOW_SERVICE.equals(name) ? refusing : super.getSystemService(name);
            }
        };

        // The failed addView shows up as a false result and an invisible scene, not as an
        // exception.
        assertFalse(SceneManager.showSceneFromBundle(context, "s4", overlayExtras(Scene.OverlayType.OverlayBlocking, 100, 100)));
        assertFalse(scene.isVisible());
    }

    @Test
    public void activitySceneShownHiddenAndShownAgainWhenReplaced() {
        Scene scene = storedScene("s5", 1, -1, -1);
        SceneManager.createScene(app, scene, new Bundle());
        // The executor gives the launch a service context, as it would have when run from a task.
        ExecuteService executor = Robolectric.buildService(ExecuteService.class).create().get();

        SceneManager.launchSceneActivity(executor, Intent.FLAG_ACTIVITY_NEW_TASK, "s5", Scene.OverlayType.Activity,
                0, 0, Scene.SceneExitAnimation.Fade, false, new Task(5));
        Intent launch = shadowOf(app).getNextStartedActivity();
        assertEquals(SceneActivity.class.getName(), launch.getComponent().getClassName());
        // The launch intent is only recorded, so the activity is built from it by hand.
        ActivityController<SceneActivity> controller = Robolectric.buildActivity(SceneActivity.class, launch).setup();
        SceneActivity activity = controller.get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The scene's parent view becomes the first child of the activity's content.
        assertSame(scene.getParentView(), content.getChildAt(0));
        assertTrue(scene.isVisible());
        assertSame(activity, SceneManager.getSceneContext("s5"));

        // the replacement is shown in the same activity
        SceneManager.replaceScene(app, storedScene("s5", 2, -1, -1));
        idle();
        // a broadcast naming a component reaches no registered receiver on a device
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        Intent show = broadcasts.get(broadcasts.size() - 1);
        assertNull(show.getComponent());
        assertEquals(app.getPackageName(), show.getPackage());
        Scene replaced = SceneManager.getScene("s5");
        assertTrue(replaced.getElement("b").hasView());
        // The replacement's parent view takes the first child slot of the same activity.
        assertSame(replaced.getParentView(), content.getChildAt(0));

        assertTrue(SceneManager.hideScene(app, "s5", null, "test"));
        idle();
        // Hiding finishes the activity, and destroying it clears the scene's context.
        assertTrue(activity.isFinishing());
        assertFalse(replaced.isVisible());
        controller.destroy();
        assertNull(SceneManager.getSceneContext("s5"));
    }

    @Test
    public void tapAndSliderChangeRunTheirTasksWithTheEventsVariables() {
        Task tapTask = storedTask(6001);
        Task changeTask = storedTask(6002);
        // The scene wires task 6001 to the button's tap and 6002 to the slider's change.
        Scene scene = storedScene("s6", 1, 6001, 6002);
        SceneManager.createScene(app, scene, new Bundle());
        SceneManager.showSceneFromBundle(app, "s6", overlayExtras(Scene.OverlayType.OverlayBlocking, 0, 0));

        ExecuteService executor = Robolectric.buildService(ExecuteService.class).create().get();
        // The click only queues an ExecuteService start, so the intent is passed to the executor
        // and its runs are awaited.
        scene.getElement("b").getView().performClick();
        executor.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        executor.runs.blockingAwait();
        // The tap task sees the element's name and the event type in its local variables.
        assertEquals("b", tapTask.getLocalVariables().getString("%element_name"));
        assertEquals("Tap", tapTask.getLocalVariables().getString("%event_type"));

        SeekBar bar = (SeekBar) scene.getElement("sl").getView();
        // Simulates a user drag to 7 that then ends; the change task's start is taken after both
        // calls.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 7, true);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        executor.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        executor.runs.blockingAwait();
        assertEquals("Change", changeTask.getLocalVariables().getString("%event_type"));
        // The new value reaches the task as the string "7".
        assertEquals("7", changeTask.getLocalVariables().getString("%new_val"));
    }

    // a task with one disabled action, which it passes over
    private Task storedTask(int id) {
        Task task = new Task(id);
        TaskAction action = new TaskAction(37);
        action.setEnabled(false);
        task.addAction(action);
        // Merged so that the executor can find the task by its id when the event fires.
        store.mergeTask(task);
        return task;
    }

    @Test
    public void createSceneActionMakesTheStoredSceneReadyAndUnknownNamesFail() {
        storedScene("s8", 1, -1, -1);
        Task task = new Task(8);
        // Three actions: the first gets the stored scene's name, the other two "%none", which
        // expands to the unknown name "Nope".
        for (int code : new int[]{69, 47, 49}) {
            TaskAction a = new TaskAction(code);
            a.setTextArg(0, code == 69 ? "s8" : "%none");
            // Continuing on error lets the later actions run after a failure and marks each
            // failure ErrIgnore.
            a.setContinueOnError(true);
            task.addAction(a);
        }
        Bundle vars = new Bundle();
        vars.putString("%colour", "red");
        vars.putString("%none", "Nope");
        Robolectric.buildService(ExecuteService.class).create().get().runActions(task, 0, -1, vars);

        assertTrue(SceneManager.hasScene("s8"));
        assertFalse(SceneManager.isSceneVisible("s8"));
        assertEquals("red", SceneManager.getSceneBundle("s8").getString("%colour"));
        assertEquals(Arrays.asList(TaskAction.ExitStatus.OK, TaskAction.ExitStatus.ErrIgnore, TaskAction.ExitStatus.ErrIgnore),
                Arrays.asList(task.getActionStatuses(3)));
        // The error message carries the expanded name, not "%none".
        assertEquals("unknown scene Nope", task.getVariable("%errmsg"));
        assertNull("nothing shown", shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void notifyElementChangedAppliesTheElementsAttributeAgain() {
        Scene scene = storedScene("s7", 1, -1, -1);
        Bundle vars = new Bundle();
        vars.putString("%what", "play");
        SceneManager.createScene(app, scene, vars);
        SceneManager.showSceneFromBundle(app, "s7", overlayExtras(Scene.OverlayType.OverlayBlocking, 0, 0));
        // The attribute becomes the button's content description, with %what expanded from the
        // scene's variables.
        SceneManager.setSceneElementAttribute(app, "s7", "b", "Press to %what");
        assertEquals("Press to play", scene.getElement("b").getView().getContentDescription());

        vars.putString("%what", "stop");
        // vars is changed after createScene and the view follows it, so the re-applied attribute
        // reads that same bundle.
        SceneManager.notifyElementChanged(app, "s7", "b");
        assertEquals("Press to stop", scene.getElement("b").getView().getContentDescription());
    }

    @Test
    public void overlayPositionScalesFromTheEdgesToTheCentre() {
        // Free space is 1000 - 400 = 600, and the position scales it over 0 to 200: 50 gives 150,
        // 100 gives 300 (centred), and 200 gives 600 (flush right).
        assertEquals(0, SceneManager.computeOverlayPosition(1000, 400, 0, false));
        assertEquals(150, SceneManager.computeOverlayPosition(1000, 400, 50, false));
        assertEquals(300, SceneManager.computeOverlayPosition(1000, 400, 100, false));
        assertEquals(600, SceneManager.computeOverlayPosition(1000, 400, 200, false));
        assertEquals("a scene larger than the display starts at its edge", 0, SceneManager.computeOverlayPosition(1000, 1400, 200, false));
        // With raw set, the value is used as pixels unchanged.
        assertEquals("raw pixels", 37, SceneManager.computeOverlayPosition(1000, 400, 37, true));
    }
}
