/*
 * Keeps a process-wide registry of scenes keyed by name, along with the local variable bundles
 * saved from destroyed scenes and a context per scene name, and drives each scene through
 * creation, showing, hiding and destruction. A scene is shown either as a window-manager overlay
 * or by launching an activity, and its element views are built by initShowScene. The static maps
 * are guarded by the class monitor through the synchronized static methods, and the optional
 * handler is guarded by its own lock. Element create and destroy requests run directly on a hidden
 * scene, but for a visible scene they are sent as a monitor service command (overlays) or a
 * package-scoped broadcast (activity scenes); the *FromIntent methods read the same extra keys.
 * Element setters change the element model and update its view only when both the element and its
 * scene are visible.
 */
package net.ixletro.android.taskerm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.google.android.gms.maps.GoogleMap;
import com.fenvolia.taskerm.rx.RxScheduler;
import com.fenvolia.taskerm.util.Clipboard;
import com.fenvolia.taskerm.util.OverlayWindowUtil;
import com.fenvolia.taskerm.util.Permissions;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SceneManager
{
	/**
	 * Message codes passed as the what value to the registered handler: createScene sends 1 after
	 * adding a scene and destroyScene sends 0 after removing one.
	 */
	public static int MSG_SCENE_ADDED = 1;
	public static int MSG_SCENE_REMOVED = 0;

    /**
     * HashMap is not thread-safe. Callers reach it through static synchronized methods, which all
     * lock the class object.
     */
    private static Map<String,Scene> scenes = new HashMap<String,Scene>();
    /**
     * Local variable bundles from destroyed scenes, keyed by scene name. takeSavedBundle consumes
     * an entry, and createScene discards any entry left for the name it registers.
     */
    private static Map<String,Bundle> savedBundles = new HashMap<String,Bundle>();
    /**
     * Filled by setSceneContext. Entries are dropped by destroyScene, closeScene and
     * clearSceneContexts.
     */
    private static Map<String,Context> sceneContexts = new HashMap<String,Context>();

	/**
	 * Guarded by handlerLock rather than the class monitor, so setHandler can swap the handler
	 * without waiting for a long scene operation to finish.
	 */
	private static Handler handler = null;
	private static Object handlerLock = new Object();
	/**
	 * Passing null stops the add and remove notifications.
	 */
	public static void setHandler(Handler h)
	{
        synchronized (handlerLock)
        {
            handler = h;
        }
	}

    public static synchronized int getSceneCount ()
    {
        return scenes.size();
    }

    public static synchronized boolean hasScene (String sceneName)
    {
        return scenes.containsKey(sceneName);
    }

    /**
     * Returns null when the scene is unknown or has no local vars. Otherwise it returns whatever
     * the scene's getLocalVars gives.
     */
    public static synchronized Bundle getSceneBundle(String sceneName)
    {
        Bundle b = null;
        if (hasScene(sceneName))
        {
            Scene scene = scenes.get(sceneName);
            if (scene.hasLocalVars())
                b = scene.getLocalVars();
        }
        return b;
    }

    /**
     * One-shot retrieval: the entry is removed, so a second call for the same name returns null
     * until another destroyScene saves a bundle.
     */
    public static synchronized Bundle takeSavedBundle (String sceneName)
    {
        Bundle b = null;
        if (savedBundles.containsKey(sceneName))
            b = savedBundles.remove(sceneName);
        return b;
    }

    /**
     * Teardown order matters. The scene is hidden first, then unregistered, notified of
     * destruction, and its resources and map lifecycle released. Its vars are saved, global
     * resources reconsidered, view clearing posted, its context dropped, and listeners told.
     * Returns false only when no scene of that name exists.
     */
    public static synchronized boolean destroyScene(final Context context, String sceneName,
                                                    boolean hideIfVisible)
    {
        boolean ok = false;
        if (hasScene(sceneName))
        {
            final Scene scene = getScene(sceneName);

            Log.debug("SM", "destroyScene: vis: " + scene.isVisible() + " hideIfVis: " + hideIfVisible);
            // With hideIfVisible false a visible scene is still destroyed. destroyAllScenes passes
            // false because it has already called hideScene for every name.
            if (scene.isVisible())
            {
                if (hideIfVisible)
                {
                    hideScene(context, sceneName, null, "destroyScene");
                    Log.debug("SM", "hideOverlayScene: hide scene done");
                }
                else
                    Log.error("SM", "destroyScene: still visible, but continuing !");
            }

            // The scene is removed before the checks below, so scenes.isEmpty() and
            // anySceneHasElementType look only at the scenes that remain.
            scenes.remove(sceneName);

            Log.debug("SM", "call onDestroy");
            scene.onDestroy(context);

            scene.releaseResources();
            scene.dispatchMapEvent(MyMapView.LifecycleEvent.Destroy, null);


            // When the scene has no local vars, any older saved bundle for the name is removed, so
            // takeSavedBundle cannot return values from an earlier instance.
            if (scene.hasLocalVars())
                savedBundles.put(sceneName, scene.getLocalVars());
            else
                savedBundles.remove(sceneName);

            // Shared resources are released only when the setting allows it and this was the last
            // registered scene.
            if (Settings.shouldReleaseWhenIdle(context) && scenes.isEmpty())
                SharedResources.release();

            // This is reported whenever no remaining scene has a web element, even if the
            // destroyed scene had none.
            if (!anySceneHasElementType(SceneElement.ElementType.WEB))
                MyWebView.onWebUsageChanged(context, "destroyScene/" + sceneName);

            Log.debug("SM", "clear views");
            // clearViews is queued on the parent view's message queue instead of running here. It
            // therefore runs after the current work on that queue, such as the window removal done
            // by hideScene above.
            scene.getParentView().post(new Runnable() {
                @Override
                public void run() {
                    scene.clearViews();
                }
            });

            removeSceneContext(sceneName);

            Log.debug("SM", "gc");
            System.gc();

            // handlerLock is taken while the class monitor is already held. setHandler takes only
            // handlerLock, so the two locks are never taken in the opposite order here.
            synchronized (handlerLock) {
                if (handler != null)
                    handler.sendEmptyMessage(MSG_SCENE_REMOVED);
            }

            ok = true;
            // getSceneCount re-enters the class monitor, which is allowed because Java monitors
            // are reentrant. The clipboard hook runs only when the last scene has gone and the
            // scene service is enabled.
            if (OverlayWindowUtil.isSceneServiceEnabled() && getSceneCount() == 0) {
                RxScheduler.subscribe(Clipboard.onLastSceneDestroyed(context), context);
            }

        }
        return ok;
    }


    /**
     * Stops at the first scene holding an element of the type. Returns false when the registry is
     * empty.
     */
    private static synchronized boolean anySceneHasElementType (SceneElement.ElementType et)
    {
        boolean ok = false;
        for (Scene scene : scenes.values())
        {
            if (scene.hasElementOfType(et))
            {
                ok = true;
                break;
            }
        }
        return ok;
    }

    /**
     * Returns null for an unknown name. Most callers check hasScene first.
     */
    public static final synchronized Scene getScene(String sceneName)
    {
        return scenes.get(sceneName);
    }

    /**
     * When allowSL is true, the accessibility service's window manager is tried first; otherwise,
     * or when that gives null, the application context's "window" system service is used.
     * showOverlayScene passes its landscapeInBounds flag here, while hideOverlayScene passes true.
     */
    private static WindowManager getOverlayWindowManager (Context context, boolean allowSL)
    {
        WindowManager mgr = null;

        if (allowSL)
            mgr = MyAccessibilityService.getWindowManager();

        if (mgr == null)
        {
            mgr = (WindowManager) DialogUtil.getSystemService(context.getApplicationContext(),
                "window", "SM","getMgr");
            if (mgr == null)
                Log.error("SM", "no window manager");
        }

        return mgr;
    }

    /**
     * Asynchronous entry point: the display settings are packed under short keys that
     * showSceneFromBundle reads back, and the request goes to the monitor service. It touches none
     * of the maps, so it is not synchronized. Any key renamed here must also be renamed in
     * showSceneFromBundle.
     */
    public static void startShowOverlayScene (Context c, String sceneName, Scene.OverlayType ot,
                                         int hd, int vd, Integer stid,
                                         boolean backgroundDim,
                                         boolean landscapeInBounds,
                                         boolean anchorOverlayX, boolean anchorOverlayY)
    {
        Bundle b = new Bundle();
        // The vertical offset goes under "vo" and the horizontal under "ho". The parameter order
        // is hd then vd, so the two are easy to swap by mistake.
        b.putInt("vo", vd);
        b.putInt("ho", hd);
        b.putString("t", ot.toString());
        // When stid is null the key is left out. showSceneFromBundle then sees containsKey false
        // and passes null, which leaves the scene's task id unchanged.
        if (stid != null)
            b.putInt("stid", stid);
        b.putBoolean("dos", backgroundDim);
        b.putBoolean("slsinsb", landscapeInBounds);
        b.putBoolean("asox", anchorOverlayX);
        b.putBoolean("asoy", anchorOverlayY);

        // The scene name travels as the intent data URI built by startMonitorService, not as an
        // extra.
        startMonitorService(c, "net.ixletro.android.tasker.SS", sceneName, b);
    }

    /**
     * Starts a scene activity directly from the execute service. task must be non-null, because
     * its id is used both as the "stid" extra and in the launch extras.
     */
    public static void launchSceneActivity (ExecuteService c, int flags,
            String sceneName, Scene.OverlayType ot,
            int hd, int vd, Scene.SceneExitAnimation exitAnimation,
            boolean dimBackground, Task task)
    {
        Intent i = buildSceneIntent(c, sceneName, ot,
                "net.ixletro.android.tasker.SS", 0, task.getId());

        Bundle b = new Bundle();
        SceneActivity.putLaunchExtras(b, ot, sceneName, hd, vd, exitAnimation, dimBackground, task.getId());
        i.putExtras(b);

        // setFlags replaces all flags, including the 0 set by buildSceneIntent. The three addFlags
        // calls therefore have to come after it, or they would be wiped out.
        i.setFlags(flags);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        i.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        c.startActivity(i);
    }


    /**
     * Does nothing for an unknown scene name.
     */
    public static synchronized void setShownAsOverlay(String sceneName, boolean flagVal)
    {
        if (hasScene(sceneName))
        {
            Scene scene = getScene(sceneName);
            scene.setShownAsOverlay(flagVal);
        }
    }

    /**
     * Targets SceneActivityResize when SceneResizeSettings marks the scene resizable, and
     * SceneActivity otherwise. The scene name goes under "sn". setFlags replaces any flags, so
     * callers add further flags afterwards.
     */
    public static Intent buildSceneIntent(Context c, String sceneName, Scene.OverlayType ot,
                                          String action,
                                          int flags, Integer stid)
    {
        Intent intent = new Intent(action);
        intent.setComponent(new ComponentName(c.getPackageName(),
                SceneResizeSettings.isResizable(sceneName) ? SceneActivityResize.class.getName() : SceneActivity.class.getName()));

        intent.putExtra("sn", sceneName);
        // The cast to int picks the int overload of putExtra, so the receiver reads an int extra
        // rather than a boxed object.
        if (stid != null)
            intent.putExtra("stid", (int) stid);

        intent.setFlags(flags);
        return intent;
    }


    /**
     * Reads the element name from the "el" extra. Both broadcastDestroyElement and
     * sendElementBroadcast write it under that key.
     */
    public static synchronized boolean destroyElementFromIntent(Context context,
                                                String sceneName, Intent intent)
    {
        Bundle extras = intent.getExtras();

        String elName = extras.getString("el");

        return destroyElementInScene(context, sceneName, elName);
    }

    /**
     * Not synchronized itself; both callers shown here (destroyElementFromIntent and
     * destroyElement) hold the class monitor. Returns false when the scene or element is unknown.
     */
    private static boolean destroyElementInScene(Context context, String sceneName, String elName)
    {
        boolean ok = false;

        SceneElement el = getElement(sceneName, elName);
        if (el != null)
        {
            Scene scene = getScene(sceneName);

            if(scene.hasElement(elName))
            {
                // The element leaves the scene's element list and name table before el.destroy
                // runs. Because of this, the web check below no longer counts it.
                scene.removeElement(el);
                scene.forgetElement(elName);


                el.destroy();

                if (!anySceneHasElementType(SceneElement.ElementType.WEB))
                    MyWebView.onWebUsageChanged(context, "destroyElementAux/" + sceneName + "/" + elName);

                ok = true;
            }
            else
                Log.error("SM", "destroyElementAux: scene " + sceneName + " no element " + elName);
        }

        return ok;
    }


    /**
     * Routing depends on visibility. A hidden or unknown scene takes the direct path, which
     * returns false for an unknown scene. A visible scene gets an asynchronous request, and the
     * method returns true there without waiting for the element to be built.
     */
    public static synchronized boolean createElement(Context context,
                                                        String sceneName, String elXML, boolean show)
    {
        boolean ok = true;
        if (!isSceneVisible(sceneName))
            ok = createElementInScene(context, sceneName, elXML, show) != null;
        else if (!hasScene(sceneName))
            Log.debug("SM", "createElement: no scene " + sceneName + " created");
        else
        {
            Scene scene = getScene(sceneName);

            // Overlay scenes go through the monitor service command, while activity scenes get a
            // broadcast limited to this package.
            if (scene.isOverlay())
                broadcastCreateElement(context, sceneName, elXML, show);
            else
                sendCreateElementIntent(context, sceneName, elXML, show);
        }
        return ok;
    }


    /**
     * Reads the "exml" and "vis" keys written by putElementExtras. The result is null whenever
     * createElementInScene rejects the request.
     */
    public static synchronized SceneElement createElementFromIntent (Context c,
                                                       String sceneName, Intent i)
    {
        Bundle b = i.getExtras();
        return createElementInScene(c, sceneName, b.getString("exml"),
                b.getBoolean("vis"));
    }


    /**
     * Returns the new element, or null when any step rejects it. Rejection happens for an unknown
     * scene, empty XML, a parse exception, a bundle with no type name, a name that is empty after
     * variable substitution, or a name already used in the scene.
     */
    private static SceneElement createElementInScene(final Context context,
                                            String sceneName, String elXML, boolean show)
    {
        SceneElement el = null;
        SceneElement created = null;


        if (!hasScene(sceneName))
            Log.error("SM", "createElementAux: no scene: " + sceneName);
        else if (elXML.length() == 0)
        {
            Log.error("SM", "createElementAux: no element XML");
        }
        else
        {
            try
            {
                // Any exception from parsing or from SceneElement.fromBundle is caught and logged,
                // and el stays null.
                ActionBundle ab = new ActionBundle(elXML);

                if (ab.getTypeName() != null)
                    el = SceneElement.fromBundle(ab);
                else
                    Log.error("SM", "createElementAux: " + "bad element XML");

            }
            catch(Exception e)
            {
                Log.error("SM", "createElementAux: ", e);
            }

            if (el != null)
            {
                Scene scene = getScene(sceneName);

                // The element's name is expanded against the scene's local vars before use. The
                // stored name and the duplicate check at the next step both use the expanded text.
                String elementName = VarUtil.replaceVariables(context,  el.getName(), scene.getLocalVars());

                if (TextUtils.isEmpty(elementName))
                    Log.error("SM", "createElementAux: " + "no name for new element");
                else
                {
                    el.setName(elementName);

                    if(scene.hasElement(elementName))
                        Log.error("SM", "createElementAux: scene " + sceneName + " already has element " + elementName);
                    else
                    {
                        // This check runs before addElement, so it detects the change from "no web
                        // element anywhere" to "one web element". Once the element is added, the
                        // scan would find it and the notification would never fire.
                        if (el.usesWebView() && !anySceneHasElementType(SceneElement.ElementType.WEB))
                            MyWebView.onWebUsageChanged(context, "createElementAux/" + sceneName + "/" + elementName);


                        scene.addElement(el);

                        el.applyDefaults(scene.getElementDefaults());
                        el.setElementMode(scene.getElementMode());
                        SceneEdit.placeElement(scene, el, -1, -1);
                        // The layout size is given after placement and the scene defaults, so the
                        // element has the scene dimensions before any view is built.
                        el.setSceneSize(scene.getLayoutWidth(), scene.getLayoutHeight());

                        el.setVisible(show);

                        // A hidden scene gets no view here. Its elements receive views later when
                        // initShowScene runs createViews, initElements and addElementViews.
                        if (scene.isVisible())
                        {
                            // The order is init, attach the view, fill it from the scene's local
                            // vars, then refresh. The view has to exist and be attached before
                            // updateView writes into it.
                            el.init(context, scene.getLookup(context), 0);

                            scene.addElementView(el);

                            el.updateView(context, scene.getLocalVars());

                            el.refreshView();
                        }

                        created = el;
                    }
                }
            }
        }

        return created;
    }


    /**
     * On a hidden scene the element is removed directly. On a visible scene the element is first
     * checked to exist, then a request is sent. In that case true means the request was sent, not
     * that removal has finished.
     */
    public static synchronized boolean destroyElement (Context context,
                                            String sceneName, String elName)
    {
        boolean ok = false;

        if (!isSceneVisible(sceneName))
            ok = destroyElementInScene(context, sceneName, elName);
        else
        {
            if (getElement(sceneName, elName) != null)
            {
                final Scene scene = getScene(sceneName);
                if (scene.isOverlay())
                    broadcastDestroyElement(context, sceneName, elName);
                else
                    sendDestroyElementIntent(context, sceneName, elName);
                ok = true;
            }
        }
        return ok;
    }

    /**
     * Despite its name, this sends a monitor service command rather than a broadcast. The element
     * name goes under "el" and the scene name is the data URI.
     */
    public static void broadcastDestroyElement(Context c, String sceneName, String elName)
    {
        Bundle b = new Bundle();
        b.putString("el", elName);
        startMonitorService(c,"net.ixletro.android.tasker.DE", sceneName, b);
    }

    /**
     * Also a monitor service command, using the same extras as sendCreateElementIntent.
     */
    public static void broadcastCreateElement(Context c, String sceneName, String elXML, boolean show)
    {
        Bundle b = new Bundle();
        putElementExtras(b, elXML, show);
        startMonitorService(c,"net.ixletro.android.tasker.CE", sceneName, b);
    }

    /**
     * Broadcasts limited to this package via setPackage. The supplied bundle is modified by adding
     * "sn", and also "el" when elName is non-null. A null bundle is replaced by an empty one.
     */
    private static void sendElementBroadcast(Context c, String action, String sceneName,
                String elName, Bundle b)
    {
        Intent i;

        i = new Intent(action);
        i.setPackage(c.getPackageName());

        if (b == null)
            b = new Bundle();
        b.putString("sn", sceneName);
        if (elName != null)
            b.putString("el", elName);

        i.putExtras(b);
        c.sendBroadcast(i);

    }

    public static void sendDestroyElementIntent (Context c, String sceneName, String elName)
    {
        // No extra bundle is passed, so the broadcast carries only "sn" and "el".
        sendElementBroadcast(c, "net.ixletro.android.tasker.DE", sceneName, elName, null);
    }

    public static void sendCreateElementIntent (Context c, String sceneName, String elXML, boolean show)
    {
        // elName is passed as null, so no "el" key is added. The receiver gets the element's
        // identity only from the XML.
        Bundle b = new Bundle();
        putElementExtras(b, elXML, show);
        sendElementBroadcast(c, "net.ixletro.android.tasker.CE", sceneName, null, b);
    }

    /**
     * Shared by the command route and the broadcast route, so both carry the keys that
     * createElementFromIntent reads.
     */
    public static void putElementExtras (Bundle b, String elXML, boolean show)
    {
        b.putString("exml", elXML);
        b.putBoolean("vis", show);
    }

    /**
     * The exit animation is sent as its enum ordinal and left out when null. Reordering the
     * SceneExitAnimation constants would change which animation a receiver decodes from the same
     * number.
     */
    public static void broadcastHideScene (Context context, String sceneName,
                                           Scene.SceneExitAnimation exitAnimation)
    {
        Intent i = new Intent("net.ixletro.android.tasker.HS");
        i.setPackage(context.getPackageName());
        i.putExtra("sn", sceneName);
        if (exitAnimation != null)
            i.putExtra("exit_anim", exitAnimation.ordinal());
        context.sendBroadcast(i);
    }

    /**
     * Returns true for an unknown scene and for activity scenes, where hiding is just a broadcast.
     * Only overlay removal can report failure. Video elements get the hide event before anything
     * is removed.
     */
    public static synchronized boolean hideScene(Context context, String sceneName,
            Scene.SceneExitAnimation exitAnimation, String from)
    {
        boolean ok = true;

        Log.debug("SM", "hideScene: [from " + from + "]: " + sceneName);

        if (!hasScene(sceneName))
        {
            Log.debug("SM", "hideScene: " + from + ": no scene " + sceneName + " created");
        }
        else
        {
            Scene scene = getScene(sceneName);
            scene.sendVideoEvent(VideoElement.EVENT_HIDE);

            // continue anyway to get rid of an errant scene
            if (!scene.isVisible())
                Log.error("SM", "hideScene: " + from + ": already hidden, but continuing...");

            // An overlay is removed from the window manager here. Any other scene is asked to
            // close through a broadcast.
            if (scene.isOverlay())
                ok = hideOverlayScene(context, sceneName);
            else
                broadcastHideScene(context, sceneName, exitAnimation);
            // For activity scenes the flag is cleared right away, even though the activity closes
            // asynchronously. For overlays, hideOverlayScene has already cleared it on success.
            if (ok)
                scene.setVisible(false);
        }
        return ok;
    }



    /**
     * The action selects the command. The scene name becomes the intent data through Uri.parse,
     * and b may be null.
     */
    private static void startMonitorService(Context c, String action, String sceneName, Bundle b)
    {
        Intent i = new Intent(c, MonitorService.class);
        i.setAction(action);
        i.setData(Uri.parse(sceneName));
        if (b != null)
            i.putExtras(b);
        MonitorService.sendCommand(c, i);
    }


    // create if doesn't exist already
    public static synchronized boolean createSceneIfAbsent(Context context, Scene scene, Bundle defaults)
    {
        // Returns true if the scene existed already, in which case defaults is ignored, or if it
        // was just created. Both cases end with a final hasScene lookup.
        String sceneName = scene.getName();

        if (!hasScene(sceneName))
        {
            if (!createScene(context, scene, defaults))
            {
                Log.error("SM", "scene creation failed" + sceneName);
            }
        }

        return hasScene(sceneName);
    }


    /**
     * A duplicate name is rejected and the existing scene is left untouched. Otherwise the scene
     * is prepared, receives onCreate, and is registered. The handler is then told with message 1.
     */
    public static synchronized boolean createScene (Context context, Scene newScene,
                                        Bundle edVars)
    {
        boolean ok = false;

        String sceneName = newScene.getName();

        if (hasScene(sceneName))
            Log.error("SM", "createScene: already have scene named " + sceneName);
        else
        {
            // As in createElementInScene, this web usage check has to happen before the put on the
            // scenes map, so that it detects the first web element across all scenes.
            if (newScene.hasElementOfType(SceneElement.ElementType.WEB) && !anySceneHasElementType(SceneElement.ElementType.WEB))
                MyWebView.onWebUsageChanged(context, "createScene/" + sceneName);

            prepareNewScene(context, newScene, edVars);

            newScene.onCreate(context);

            // Drops any bundle saved by a previous scene of the same name. A caller that wants
            // those values must call takeSavedBundle before this point.
            savedBundles.remove(newScene.getName());

            scenes.put(sceneName, newScene);

			synchronized (handlerLock) {
				if (handler != null)
					handler.sendEmptyMessage(MSG_SCENE_ADDED);
			}

            ok = true;
        }
        return ok;
    }

    /**
     * A scene still attached to a parent view is detached first. The scene then starts hidden,
     * with edVars as its local vars, which may be null.
     */
    public static synchronized void prepareNewScene(Context context, Scene newScene, Bundle edVars)
    {
        if (newScene.hasParent())
        {
            Log.warn("SM", "createSceneAux: new scene already has parent...");
            newScene.removeFromParent();
        }

        newScene.init(context);

        newScene.setVisible(false);

        newScene.setLocalVars(edVars);
    }




    /**
     * The inverse of startShowOverlayScene. "t" must hold an OverlayType constant name, or valueOf
     * throws. Missing int keys read as 0 and missing boolean keys as false.
     */
    public static synchronized boolean showSceneFromBundle(Context context,
                                String sceneName, Bundle b)
    {
        return showOverlayScene(context, sceneName,
                Scene.OverlayType.valueOf(b.getString("t")),
                b.getInt("ho"),
                b.getInt("vo"),
                b.containsKey("stid") ? b.getInt("stid") : null,
                b.getBoolean("dos"),
                b.getBoolean("slsinsb"),
                b.getBoolean("asox"),
                b.getBoolean("asoy"));

    }



    /**
     * Shows a created scene as a window-manager overlay. Several checks happen in turn: overlay
     * permission, a registered scene, overlay-capable elements, and an available window manager.
     * After that, window flags and type are chosen, the display settings are stored on the scene,
     * views are rebuilt, and layout params are computed. Finally the view is added or updated.
     * Returns true only when the window manager call succeeded.
     */
    private static synchronized boolean showOverlayScene(Context context,
                      String sceneName, Scene.OverlayType ot,
                      int h, int v, Integer stid,
                      boolean dimScreen,
                      boolean landscapeInBounds,
                      boolean scaleAnchorOverlayX, boolean scaleAnchorOverlayY)
    {
        boolean ok = false;

        // The missing permission is requested asynchronously and false is returned at once. The
        // scene is not shown, and a later call has to retry.
        if (!Permissions.forOverlay(context).isGranted())
        {
            Log.error("SM", "showOverlayScene: no permissions to add overlays ");
            RxScheduler.subscribe(Permissions.forOverlay(context).request(), context);
        }
        else
        {
            Log.debug("SM", "showOverlayScene: " + sceneName + " type: " + ot.toString() + " h: " + h + " v: " + v);

            if (!hasScene(sceneName))
                Log.error("SM", "showOverlayScene: no created scene named " + sceneName);
            else
            {
                Scene scene = getScene(sceneName);

                if (!scene.canShowAsOverlay())
                    Log.error("SM", "showOverlayScene: " + sceneName + ": can't display as overlay (illegal elements ?)");
                else
                {
                    WindowManager wM = getOverlayWindowManager(context, landscapeInBounds);
                    if (wM != null)
                    {
                        // Every type except plain Overlay counts as blocking, and only blocking
                        // windows receive touches.
                        boolean isBlocking = ot != Scene.OverlayType.Overlay;
                        boolean isDisplayFull = Scene.isFullDisplay(ot);

                        int flags = 0;



                        // With dimming, NO_LIMITS lets the window extend past the screen bounds.
                        // The negative y used below for full-display scenes depends on this.
                        if (dimScreen)
                            flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
                        else
                            flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;


                        if (CommonUtils.isNewApi())
                            flags |= WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;

                        if (isDisplayFull)
                            flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;


                        // The overlay never takes key focus, whatever its type.
                        flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

                        // a plain overlay lets touches through
                        if (!isBlocking)
                            flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;

                        int type = isBlocking ? OverlayWindowUtil.getWindowType(landscapeInBounds) : OverlayWindowUtil.getOverlayWindowType(landscapeInBounds);

                        // update overlay type reported by scene
                        scene.setOverlayType(ot);


                        // set window position etc
                        scene.setOverlayOffsets(h, v);
                        scene.setDimBackground(dimScreen);

                        scene.setLandscapeInBounds(landscapeInBounds);

                        scene.setAnchorOverlayX(scaleAnchorOverlayX);
                        scene.setAnchorOverlayY(scaleAnchorOverlayY);

                        // A null stid keeps the task id the scene already has.
                        if (stid != null)
                            scene.setTaskId(stid);

                        // The size comes from the default display of whichever window manager was
                        // chosen above.
                        Point displaySize = new Point();
                        wM.getDefaultDisplay().getSize(displaySize);
                        int w = displaySize.x;
                        int hh = displaySize.y;

                        initShowScene(context, scene,
                                w, hh,
                                isDisplayFull,
                                "showOverlayScene");

                        final WindowManager.LayoutParams params =
                                new WindowManager.LayoutParams(
                                        isDisplayFull ? w : scene.getWidth(),
                                        isDisplayFull ? hh : scene.getHeight(),
                                        type,
                                        flags,
                                        PixelFormat.TRANSLUCENT);

                        // A full-display blocking scene gets a window covering the display, and
                        // the scene is centred inside it by padding its parent view. For example,
                        // with a 1080x1920 display and an 800x1200 scene, the padding is left
                        // (1080-800)/2 = 140 and top (1920-1200)/2 = 360.
                        if (ot == Scene.OverlayType.OverlayBlockingFullDisplay)
                        {
                            scene.getParentView().setPadding((w - scene.getWidth()) / 2, (hh - scene.getHeight()) / 2, 0, 0);


                            // When dimming, the window height becomes the app height and the
                            // window is shifted up by the status bar height, relying on NO_LIMITS
                            // set above.
                            if (dimScreen)
                            {
                                params.gravity = Gravity.TOP;
                                params.height = CommonUtils.getAppSize(context).y;
                                params.y = - CommonUtils.getStatusBarHeight(context);
                            }
                            else
                                params.height = hh;
                        }
                        else
                        {
                            // Other types are positioned from the top-left corner. The offsets are
                            // read as raw pixels only when both dimming and the matching anchor
                            // flag are set; otherwise they are offset codes.
                            params.gravity = Gravity.TOP | Gravity.LEFT;
                            params.x = computeOverlayPosition(w, scene.getWidth(), h, dimScreen && scaleAnchorOverlayX);
                            params.y = computeOverlayPosition(hh, scene.getHeight(), v, dimScreen && scaleAnchorOverlayY);
                        }

                        // The event listener is replaced on every show, including the re-shows
                        // done by refreshOverlayScenes and by the IAE fallback path below.
                        registerSceneEventListener(context, scene);


                        // The visible flag may not match what the window manager actually holds.
                        // Each branch therefore tries the other call if the first throws
                        // IllegalArgumentException. An exception from that second call falls
                        // through to the outer catches, and addedOK stays false.
                        boolean addedOK = false;
                        try
                        {
                            if (scene.isVisible())
                            {
                                Log.debug("SM", "already visible, try parameter update");
                                try
                                {
                                    wM.updateViewLayout(scene.getParentView(), params);
                                }
                                catch (IllegalArgumentException e)
                                {
                                    Log.debug("SM", "IAE updating params of supposedly visible scene " + sceneName + ", try adding instead");
                                    wM.addView(scene.getParentView(), params);
                                }
                            }
                            else
                            {
                                Log.debug("SM", "not yet visible, add to window");
                                try
                                {
                                    wM.addView(scene.getParentView(), params);
                                }
                                catch (IllegalArgumentException e)
                                {
                                    Log.debug("SM", "IAE adding supposedly invisible scene " + sceneName + ", try updating instead");
                                    wM.updateViewLayout(scene.getParentView(), params);
                                }
                            }
                            addedOK = true;
                        }
                        catch (IllegalArgumentException e)
                        {
                            Log.error("SM", "failed to add or update view", e);
                        }
                        catch (SecurityException e)
                        {
                            Log.error("SM", "security exception adding scene " + sceneName);
                        }
                        catch (Throwable e)
                        {
                            Log.debug("SM", "Error adding scene", e);
                        }

                        // When adding or updating failed, both flags are cleared, so the scene is
                        // recorded as neither visible nor shown as an overlay.
                        scene.setVisible(addedOK);
                        scene.setShownAsOverlay(addedOK);

                        ok = addedOK;
                    }
                }
            }
        }

        return ok;
    }

    /**
     * Removes the scene's parent view from the window manager. Returns false for an unknown scene,
     * a missing window manager, a null parent view, or an IllegalArgumentException from
     * removeView; in those cases the visible flag is left as it was. The window manager is looked
     * up with allowSL true, so the accessibility service's manager is tried first.
     */
    public static synchronized boolean hideOverlayScene(Context context, String sceneName)
    {
        boolean ok = false;

        if (!hasScene(sceneName))
            Log.error("SM", "hideOverlayScene: unknown scene: " + sceneName);
        else
        {
            WindowManager wm = getOverlayWindowManager(context, true);
            if (wm == null)
                Log.warn("SM", "no window manager");
            else
            {
                Scene scene = getScene(sceneName);

                if (!scene.isVisible())
                    Log.error("SM", "hideOverlayScene: " + sceneName + ": not visible, continuing anyway");


                try {
                    ViewGroup parentView = scene.getParentView();

                    if (parentView == null)
                        Log.warn("SM", "hideOverlayScene: " + "null parent");
                    else {
                        Log.debug("SM", "hideOverlayScene: " + "remove window view");
                        wm.removeView(parentView);
                        scene.setVisible(false);
                        scene.setShownAsOverlay(false);
                        ok = true;
                    }
                }
                catch (IllegalArgumentException e)
                {
                    Log.error("SM", "hideOverlayScene: " + sceneName, e);
                }
            }
        }
        return ok;
    }

    /**
     * Holds the class monitor only long enough to schedule work. The refresh itself runs later on
     * the main thread and takes the monitor again.
     */
    public static synchronized void onConfigurationChanged(final Context context, final Configuration configuration) {
        RxScheduler.runOnMain(() -> refreshOverlayScenes(configuration, context));
    }

    /**
     * Shows each visible overlay again with its stored settings and a null stid, so its task id is
     * kept. Video elements get a rotate event when the new orientation differs from the one the
     * scene recorded. The next initShowScene call then stores the new orientation.
     */
    private static synchronized void refreshOverlayScenes(Configuration configuration, Context context) {
        for (Scene scene : scenes.values()) {
            if (!scene.isOverlay() || !scene.isVisible())
                continue;
            if (configuration != null) {
                Scene.Orientation sceneOriginalOrientation = scene.getOrientation();
                Scene.Orientation newOrientation = scene.toOrientation(configuration.orientation);
                if (newOrientation != sceneOriginalOrientation) {
                    scene.sendVideoEvent(VideoElement.EVENT_ROTATE);
                }
            }
            showOverlayScene(context,
                    scene.getName(),
                    scene.getOverlayType(),
                    scene.getHorizontalOffset(),
                    scene.getVerticalOffset(),
                    null,
                    scene.isDimBackground(),
                    scene.isLandscapeInBounds(),
                    scene.isAnchorOverlayX(),
                    scene.isAnchorOverlayY());
        }
    }

    /**
     * The names are copied into an array first, because destroyScene removes entries from the
     * scenes map during the loop; iterating the live key set would throw
     * ConcurrentModificationException. The bundles that destroyScene just saved are then discarded
     * by savedBundles.clear().
     */
    public static synchronized void destroyAllScenes(Context context)
    {
        Object[] ons = scenes.keySet().toArray();
        for(int i = 0; i < ons.length; i++)
        {
            String sceneName = (String)ons[i];
            hideScene(context, sceneName, null, "SM#daatu");
            destroyScene(context, sceneName, false);
        }
        savedBundles.clear();
        scenes.clear();

        clearSceneContexts();
    }

    public static synchronized boolean isSceneVisible(String name)
    {
        return hasScene(name) && getScene(name).isVisible();
    }

    /**
     * Maps an offset code to a pixel position on one axis. Codes 0-99 scale from the start edge
     * towards the centre, and 100 and above scale from the centre towards the far edge. The scene
     * size is capped at the display size. Example with display 1000 and scene 400: the half sizes
     * are 500 and 200 and the range is 300, so 0 gives 0, 50 gives 150, 100 gives 300 (centred),
     * 150 gives 450 and 200 gives 600 (right edge flush). If offsetIsPixels is true, the offset
     * is returned unchanged as a raw pixel value.
     */
    public static int computeOverlayPosition(int displaySize, int svSize, int requestedOffset, boolean offsetIsPixels)
    {
        // Example in pixel mode: an offset of 37 gives position 37, whatever the display and scene
        // sizes.
        if (offsetIsPixels)
            return requestedOffset;

        int svSizeUsed = svSize > displaySize ? displaySize : svSize;
        // displaySize / 2 is integer division done before the float conversion, so an odd display
        // of 1081 gives 540.0.
        float halfDisplaySize = displaySize / 2;
        int halfSVSize = svSizeUsed / 2;
        float maxOffset = halfDisplaySize - halfSVSize;
        // Negative codes are not clamped. With display 1000 and scene 400, code -50 gives 300 *
        // -0.5 = -150.
        if (requestedOffset < 100) {
            return (int) (maxOffset * ((float) requestedOffset / 100));
        } else {
            // A scene as large as the display leaves no range. With display 1000 and scene 1200,
            // the scene size is capped at 1000, maxOffset is 0, and code 0 gives 0 while code 150
            // gives 500 - 500 + 0 = 0.
            return (int) halfDisplaySize - halfSVSize + (int) (maxOffset * ((float) (requestedOffset - 100) / 100));
        }
    }

    /**
     * Installs a listener that turns a scene event into a task run and/or a list of actions. The
     * variable bundle starts from the scene's local vars when it has any, and from an empty bundle
     * otherwise. Every event variable is then written into it, with %element_name and %event_type
     * also captured.
     */
    public static synchronized void registerSceneEventListener(final Context context,
                                                               final Scene scene) {
        scene.setEventListener(new Scene.SceneEventListener() {
            @Override
            public void onSceneEvent(int taskCode, TaskAction[] taskActions, int priority, ArrayList<SceneVar> vars) {

                Bundle seb;
                if (scene.hasLocalVars())
                    seb = scene.getLocalVars();
                else
                    seb = new Bundle();

                String elementName = null;
                String eventType = null;

                for (SceneVar var : vars) {
                    seb.putString(var.name, var.value);
                    if (var.name.equals("%element_name")) {
                        elementName = var.value;
                    } else if (var.name.equals("%event_type")) {
                        eventType = var.value;
                    }

                }

                // A taskCode of -1 skips the task lookup. Any taskActions are still run below.
                if (taskCode != -1) // "No Task"
                {
                    ProjectLookup project = null;
                    // A passive scene uses the passive copy only when passive lookup is enabled
                    // and the passive project contains the task. In every other case the active
                    // store is used.
                    if (scene.isPassive() && ProjectLookup.isEnabled(ProjectLookup.Mode.Passive)) {
                        ProjectLookup passive = ProjectLookup.getPassive(context);
                        if (passive.hasTaskId(taskCode)) {
                            project = ProjectLookup.getPassiveCopy(context);
                        } else {
                            project = ProjectLookup.getActiveStore(context);
                        }
                    } else {
                        project = ProjectLookup.getActiveStore(context);
                    }

                    if (!project.hasTaskId(taskCode)) {
                        Log.error("SM", "handleEvent: no task " + taskCode);
                    } else {
                        Task task = project.getTaskById(taskCode);
                        task.setPriority(priority);

                        // The scene's own scope is written into the variable bundle, while the
                        // task gets a narrower scope. When the event's element is the scene
                        // itself, that scope is the event type; otherwise it is the element name.
                        VarUtil.putScope(Scene.makeScope(scene.getName(), null), seb);

                        // Passive scenes are started with flag value 8 and other scenes with 0.
                        ExecuteService.startTask(context, task,
                                scene.isPassive() ? 8 : 0,
                                -1, -1, -1,
                                project.getProjectIdForScene(scene.getName()),
                                scene.getName(),
                                VarUtil.toVarList(seb),
                                Scene.makeScope(scene.getName(),
                                        elementName.equals(ElementNames.getSceneElementName()) ? eventType : elementName),
                                seb);


                    }
                }

                // The actions run independently of the task above, with the same variables and a
                // scope built from the event's element name.
                if (!CollectionUtil.isEmpty(taskActions)) {
                    ExecuteService.startActions(
                            context,
                            taskActions,priority,
                            true,
                            VarUtil.toVarList(seb), Scene.makeScope(scene.getName(), Scene.getEventElementName(vars)),
                            seb, scene.getName());
                }
            }
        });


    }

    /**
     * A replacement is made only when a scene with that name exists and the new scene has a
     * strictly higher version. The swap is posted to the main thread, and replaceScene returns
     * before it runs.
     */
    public static synchronized void replaceScene(final Context context, final Scene newScene)
    {
        String oldSceneName = newScene.getName();
        if (!hasScene(oldSceneName)) return;
        Scene oldScene = getScene(oldSceneName);
        if (oldScene.getVersion() >= newScene.getVersion()) return;
        RxScheduler.runOnMain( () -> swapScene(oldSceneName, oldScene, newScene, context));
    }

    private static synchronized void swapScene(String sceneName, Scene oldScene, Scene newScene, Context context)
    {
        // The old scene is removed from the map first, because createScene rejects a name that is
        // already registered.
        scenes.remove(sceneName);
        oldScene.getParentView().removeAllViews();


        // A copy of newScene is registered rather than newScene itself, with the old scene's local
        // vars as its starting vars.
        Scene copy = newScene.copy();
        createScene(context, copy, oldScene.getLocalVars());

        // prepareNewScene set the copy hidden. Restoring the old visible flag and parent view lets
        // showOverlayScene try its update path on the view already in the window first.
        copy.setVisible(oldScene.isVisible());
        copy.setParentView(oldScene.getParentView());
        copy.setOverlayType(oldScene.getOverlayType());
        if (oldScene.isOverlay()) {
            startShowOverlayScene(context, sceneName, oldScene.getOverlayType(), oldScene.getHorizontalOffset(),
                    oldScene.getVerticalOffset(),
                    null,
                    oldScene.isDimBackground(),
                    oldScene.isLandscapeInBounds(),
                    oldScene.isAnchorOverlayX(),
                    oldScene.isAnchorOverlayY());
        } else {
            // The scene intent is turned into a package-limited broadcast. Its component is
            // cleared and its package set, so it reaches broadcast receivers instead of starting
            // an activity.
            context.sendBroadcast(buildSceneIntent(context, sceneName, oldScene.getOverlayType(),
                    "net.ixletro.android.tasker.SS",
                    0, null).setComponent(null).setPackage(context.getPackageName()));
        }
    }

    /**
     * Logs and returns null for an unknown scene or element. Its callers rely on null to mean
     * "nothing to change".
     */
    private static SceneElement getElement(String sceneName, String elName)
    {
        SceneElement el = null;

        Scene scene = null;
        if (hasScene(sceneName))
        {
            scene = getScene(sceneName);
            if (scene.hasElement(elName))
            {
                el = scene.getElement(elName);
            }
            else
                Log.error("SM", "getElement: unknown element: " + elName);
        }
        else
            Log.error("SM", "getElement: unknown scene: " + sceneName);
        return el;
    }

    // scene button/textedit
    public static synchronized boolean setElementText(Context context,
                                        String sceneName, String elName, String text,
                                        String caretText, TextElement.TextOrientation orientation)
    {
        // Only text, text edit and button elements accept text. The caret text applies only to
        // text edits and is ignored when empty. Any other type is logged and returns false.
        boolean ok = false;

        SceneElement el = getElement(sceneName, elName);
        if (el != null)
        {
            switch(el.getType())
            {
                case TEXTEDIT:
                case TEXT:
                case BUTTON:
                    TextElement et = (TextElement)el;
                    et.setText(text, orientation);
                    refreshElement(context, el, sceneName);

                    if (el.getType() == SceneElement.ElementType.TEXTEDIT)
                    {
                        if (!TextUtils.isEmpty(caretText))
                            ((TextEditElement) el).setCaretText(caretText);
                    }
                    ok = true;
                    break;
                default:
                    Log.error("SM", "setElementText: bad element type: " + el.getType());
            }

        }
        return ok;
    }

    /**
     * Returns true whenever the element exists. The first argument to setDisplayed is fixed at
     * true.
     */
    public static synchronized boolean setElementDisplayed(Context context, String sceneName, String elName, boolean disp)
    {
        SceneElement el = getElement(sceneName, elName);

        boolean ok = false;

        if (el != null)
        {
            el.setDisplayed(true, disp);
            ok = true;
        }

        return ok;
    }

    /**
     * elName may match several elements. onOff 0 hides them, 1 shows them, and any other value
     * toggles each one. Returns true once at least one element matched, even if nothing changed.
     * An element whose name equals that literal string is skipped.
     */
    public static synchronized boolean setElementVisibleAnimated(final Context context, final String sceneName,
                                                                 String elName, int onOff, final long durationMS)
    {
        boolean ok = false;

        if (hasScene(sceneName)) {
            Scene scene = getScene(sceneName);
            List<SceneElement> matchingElements = scene.getMatchingElements(elName);
            if (matchingElements != null) {

                for (final SceneElement el : matchingElements) {
                    if (!"XXXXXXXX".equals(el.getName())) {
                        boolean vis = el.isVisible();
                        boolean nvis;

                        if (onOff == 0)
                            nvis = false;
                        else if (onOff == 1)
                            nvis = true;
                        else
                            nvis = !vis;

                        if (nvis != vis) {
                            el.setVisible(nvis);
                            // Without a view only the model flag changes. The new state shows up
                            // when views are next built.
                            if (el.hasView()) {
                                if (durationMS == 0) {
                                    // altState is true when hiding. The element is already marked
                                    // invisible, and without altState refreshElementAux would skip
                                    // the view update.
                                    refreshElementAux(context, el, sceneName, !nvis);
                                } else {
                                    if (nvis) {
                                        // Showing: the element is re-initialised with the scene's
                                        // variables and then faded in. Both steps are posted to
                                        // the view's queue.
                                        el.getView().post(new Runnable() {
                                            @Override
                                            public void run() {
                                                el.initWithVars(context, ProjectLookup.getCurrent(context), 0, getSceneBundle(sceneName));
                                                AnimationUtil.startAnimation(context,
                                                    el.getView(),
                                                    R.anim.fadein,
                                                    0,
                                                    durationMS);
                                            }
                                        });
                                    } else {
                                        // Hiding: the view fades out, and hideView runs only when
                                        // the animation ends, so the element stays on screen
                                        // during the fade.
                                        el.getView().post(new Runnable() {
                                            @Override
                                            public void run() {
                                                AnimationUtil.startAnimationWithListener(context,
                                                        el.getView(),
                                                        R.anim.fadeout,
                                                        0,
                                                        durationMS,
                                                        new AnimationUtil() {
                                                            @Override
                                                            public void onAnimationEnd() {
                                                                el.hideView();
                                                            }
                                                        });
                                            }
                                        });
                                    }
                                }
                            }
                        }
                    }

                    ok = true;
                }
            }
        }

        return ok;
    }

    /**
     * Only buttons, images and sliders take an icon. An empty icon is accepted and clears the
     * image. A non-empty icon whose URI cannot be resolved leaves the element unchanged and
     * returns false. iconPath serves only as this check.
     */
    public static synchronized boolean setElementImage (Context context, String sceneName,
                                            String elName, TaskIcon icon)
    {
        boolean ok = false;

        SceneElement el = getElement(sceneName, elName);
        if (el != null)
        {
            switch(el.getType())
            {
                case BUTTON:
                case IMAGE:
                case SLIDER:
                    String iconPath = null;

                    if (icon.isEmpty())
                        iconPath = "";
                    else
                    {
                        Uri iconUri = icon.getUri(context);
                        if (iconUri != null)
                            iconPath = iconUri.toString();
                    }

                    if (iconPath != null)
                    {
                        if (el.getType() == SceneElement.ElementType.BUTTON)
                            ((ButtonElement)el).setIcon(icon);
                        else if (el.getType() == SceneElement.ElementType.SLIDER)
                            ((SliderElement)el).setIcon(icon);
                        else
                            ((ImageElement)el).setIcon(icon);


                        refreshElement(context, el, sceneName);
                        ok = true;
                    }
                    break;
                default:
                    Log.error("SM", "setElementImage: bad element type: " + el.getType());
            }
        }
        return ok;
    }



    /**
     * The view is refreshed only when the web element accepts the control.
     */
    public static synchronized boolean setElementWebControl (Context context, String sceneName,
                                          String elName, WebElement.Control funcType, String urlStr)
    {
        boolean ok = false;

        SceneElement el = getElement(sceneName, elName);

        if (el != null)
        {
            if (el.getType() == SceneElement.ElementType.WEB)
            {
                WebElement wel = (WebElement)el;
                ok = wel.control(funcType, urlStr);
                if (ok)
                    refreshElement(context, el, sceneName);
            }
            else
                Log.error("SM", "setElementWebControl: bad element type: " + el.getType());
        }

        return ok;
    }


    /**
     * As with web control, a refresh happens only when the video element accepts the control.
     */
    public static synchronized boolean setElementVideoControl (Context context, String sceneName,
                                             String elName, VideoElement.Control funcType, String param)
    {
        boolean ok = false;

        SceneElement el = getElement(sceneName, elName);

        if (el != null)
        {
            if (el.getType() == SceneElement.ElementType.VIDEO)
            {
                VideoElement vel = (VideoElement)el;
                ok = vel.control(funcType, param);
                if (ok)
                    refreshElement(context, el, sceneName);
            }
            else
                Log.error("SM", "setElementVideoControl: bad element type: " + el.getType());
        }

        return ok;
    }



    /**
     * The result is whatever the map control reports, cast to Boolean. No view refresh is done
     * here.
     */
    public static synchronized boolean setElementMapControl (Context context,
         String sceneName, String elName, MapElement.Control funcType, String param)
    {
        boolean ok = false;

        SceneElement el = getElement(sceneName, elName);

        if (el != null)
        {
            if (el.getType() == SceneElement.ElementType.MAP)
            {
                MapElement mel = (MapElement)el;
                ok = (Boolean) mel.control(funcType, param).getResult();
            }
            else
                Log.error("SM", "setElementMapControl: bad element type: " + el.getType());
        }

        return ok;
    }

    /**
     * An exact name match is tried first. When there is none, the scene's matching elements are
     * tried in order and the loop stops at the first one that accepts the value. getElement still
     * logs an unknown element before this fallback runs.
     */
    public static synchronized boolean setElementValue (Context context, String sceneName,
                                                         String elName, int value)
    {
        boolean ok = false;

        SceneElement el = getElement(sceneName, elName);
        if (el == null)
        {
            Scene scene = getScene(sceneName);
            List<SceneElement> matchingElements = scene == null ? null : scene.getMatchingElements(elName);
            if (matchingElements != null)
            {
                for (SceneElement element : matchingElements) {
                    ok = applyElementValue(context, sceneName, value, ok, element);
                    if (ok) {
                        break;
                    }
                }
            }
        }
        else
        {
            ok = applyElementValue(context, sceneName, value, ok, el);
        }

        return ok;
    }

    /**
     * Returns true only when the value passed the type's checks and the view refresh was
     * requested. Otherwise the incoming ok is returned unchanged.
     */
    private static boolean applyElementValue(Context context, String sceneName, int value, boolean ok, SceneElement el) {
        if(el != null) {
            boolean updateElement = false;
            switch (el.getType())
            {
                case SPINNER:
                    // spinner value is 1-based
                    if (((SpinnerElement) el).selectIndex(context, value - 1))
                        updateElement = true;
                    break;

                case PICKER:
                    PickerElement picker = (PickerElement) el;
                    // Both bounds are inclusive. With min 0 and max 100, the value 100 is set and
                    // 101 is rejected.
                    if (value < picker.getMin())
                    {
                        Log.error("SM", "setElementValue: attempt to set picker value below min (" + picker.getMin()+ ")");
                        break;
                    }

                    if (value > picker.getMax())
                    {
                        Log.error("SM", "setElementValue: attempt to set slider value above max (" + picker.getMax() + ")");
                        break;
                    }

                    picker.setValue(value);
                    updateElement = true;
                    break;

                case SLIDER:
                    SliderElement seekBar = (SliderElement) el;
                    if (value < seekBar.getMin())
                    {
                        Log.error("SM", "setElementValue: attempt to set slider value below min (" + seekBar.getMin() + ")");
                        break;
                    }

                    if (value > seekBar.getMax())
                    {
                        Log.error("SM", "setElementValue: attempt to set slider value above max (" + seekBar.getMax() + ")");
                        break;
                    }

                    seekBar.setValue(value);
                    updateElement = true;
                    break;

                case CHECKBOX:
                case SWITCH:
                case TOGGLE:
                    ToggleElement toggle = (ToggleElement)el;

                    // What counts as a valid value is decided by ToggleElement.isValidValue.
                    if (ToggleElement.isValidValue(value))
                    {
                        toggle.setValue(value);
                        updateElement = true;
                    }
                    else
                        Log.error("SM", "setElementValue: bad value: " + value);
                    break;

                default:
                    Log.error("SM", "setElementValue: bad element type: " + el.getType());
            }

            if (updateElement)
            {
                refreshElement(context, el, sceneName);
                ok = true;
            }
        }
        return ok;
    }

    public static synchronized boolean setElementDepth(Context context,
                                                       String sceneName,
                                                       String elName, int depth)
    {
        boolean ok = false;

        SceneElement el = getElement(sceneName, elName);

        if (el != null)
        {
            // Depth is 1-based for callers. Depth 1 becomes index 0, and a depth of 0 or less is
            // rejected, logged as the decremented value (0 logs -1).
            depth--;
            if (depth < 0)
                Log.error("SM", "setElementDepth: bad depth: " + depth);
            else
            {
                Scene scene = getScene(sceneName);
                if (scene.setElementIndex(elName, depth))
                {
                    View v = el.getView();
                    // The view reorder is posted to the element's view queue. A
                    // ConcurrentModificationException there is caught and logged. Without a view,
                    // the index still changes and the method returns true.
                    if (v != null)
                        v.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    scene.reorderElementViews();
                                } catch (ConcurrentModificationException e) {
                                    Log.debug("SM", "setElementDepth", e);
                                }
                            }
                        });
                    ok = true;
                }

            }
        }


        return ok;
    }

    public static synchronized boolean setElementTextColour(Context context,
        String sceneName, String elName, String testColStr)
    {
        boolean ok = false;

        SceneElement el = getElement(sceneName, elName);
        if (el != null)
        {
            // The colour is checked before the element type, so an invalid colour on a wrong type
            // logs only the colour error.
            if (!ColourUtil.isValidColour(testColStr))
                Log.error("SM", "setElementTextColour: invalid colour: " + testColStr);
            else
                switch(el.getType())
                {
                    case TEXTEDIT:
                    case TEXT:
                    case BUTTON:
                        TextElement et = (TextElement)el;
                        et.setTextColour(testColStr);
                        refreshElement(context, el, sceneName);
                        ok = true;
                        break;
                    default:
                        Log.error("SM", "setElementTextColour: bad element type: " + el.getType());
                }
        }

        return ok;
    }


    /**
     * The size is passed on without any range check.
     */
    public static synchronized boolean setElementTextSize(Context context,
                                        String sceneName, String elName, int size)
    {
        boolean ok = false;

        SceneElement el = getElement(sceneName, elName);
        if (el != null)
        {
            switch(el.getType())
            {
                case TEXTEDIT:
                case TEXT:
                case BUTTON:
                    TextElement et = (TextElement)el;
                    et.setTextSize(size);
                    refreshElement(context, el, sceneName);
                    ok = true;
                    break;
                default:
                    Log.error("SM", "setElementTextSize: bad element type: " + el.getType());
            }
        }

        return ok;
    }

    public static synchronized boolean addElementGeoMarker(final Context context,
                        String sceneName, String elName,
                        String label, String snippet,
                        int iconSize, String iconColour,
                        int radius, String fillColour,
                        Drawable icon, boolean inDegrees)
    {
        boolean ok = false;

        SceneElement el = getElement(sceneName, elName);
        if (el != null)
        {
            if (el.getType() != SceneElement.ElementType.MAP)
                Log.error("SM", "addElementGeoMarker: bad element type: " + el.getType());
            else
            {
                // The colour strings are checked only when iconFromFile is false. An empty colour
                // is not checked at all.
                boolean iconFromFile = CommonUtils.isNewApi();
                if (!iconFromFile && iconColour.length() > 0 && !ColourUtil.isValidColour(iconColour))
                    Log.error("SM", "addElementGeoMarker: invalid label colour: " + iconColour);
                else if (!iconFromFile && fillColour.length() > 0 && !ColourUtil.isValidColour(fillColour))
                    Log.error("SM", "addElementGeoMarker: invalid spot colour: " + fillColour);
                else
                {
                    final MapElement mel = (MapElement)el;
                    // A null icon falls back to the theme's place icon.
                    if (icon == null)
                        icon = LockIconRes.getDrawableFromAttr(context, R.attr.iconPlace);
                    // The marker joins the element's model first. It is drawn only once the map is
                    // ready, and the method returns true only when a map view exists; without one,
                    // the marker stays in the model but false is returned.
                    if (mel.addMarker(label, snippet,
                            iconSize, iconColour, radius, fillColour, icon, inDegrees))
                    {
                        final MyMapView mapView = mel.getMapView();
                        if (mapView != null)
                        {

                            RxScheduler.runOnMain(
                                () -> requestMapReady(mapView, mel));

                            ok = true;
                        }
                        else
                            Log.error("SM", "addElementGeoMarker: no display");
                    }
                }
            }
        }

        return ok;
    }


    /**
     * First hop of the drawing chain, run on the main thread: register a callback for when the map
     * is ready.
     */
    private  static  void requestMapReady(MyMapView mapView, final MapElement mel)
    {
        mapView.whenMapReady(gMap ->
            onMapReadyForElement(mapView, mel, gMap));
    }


    /**
     * Second hop: once the map is ready, drawing is posted to the map view's queue.
     */
    private static  void onMapReadyForElement(MyMapView mapView, final MapElement mel,
                                            GoogleMap gMap)
    {
        mapView.post(() -> applyMapMarkers(mel, gMap));
    }


    /**
     * Last hop: all of the element's markers are applied to the ready map.
     */
    private static void applyMapMarkers(MapElement mel, GoogleMap gMap)
    {
        mel.applyMarkers(gMap);
    }


    /**
     * Writes one element property into resultVar as a string. Returns true whenever the element
     * and resultVar exist, even if the property has no value; in that case the variable is
     * cleared.
     */
    public static synchronized boolean getSceneValueForTest (Context context,
            String sceneName, String elName, SceneElement.ElementProperty epType,
            String resultVar, Bundle taskVars)
    {
        SceneElement el = getElement(sceneName, elName);

        boolean ok = false;

        if ((el != null) && (resultVar != null))
        {
            String elStr = null;

            switch (epType) {
                case Value:
                    elStr = el.getValue(context);
                    break;

                case MaxValue:
                    elStr = el.getMaxValue(context);
                    break;

                case Position:
                    elStr = el.getPositionString();
                    break;

                case Size:
                    elStr = el.getSizeString();
                    break;

                case Visibile:
                    elStr = (el.isVisible() ? "true" : "false");
                    break;

                case Depth:
                    Scene scene = getScene(sceneName);
                    if (scene != null)
                    {
                        // Depth is reported 1-based, so index 0 becomes "1". An index of -1 leaves
                        // elStr null, which clears the variable.
                        int eln = scene.getElementIndex(elName);
                        if (eln != -1)
                            elStr = String.valueOf(eln + 1);
                    }
                    break;
            }

            if (elStr == null)
                VarUtil.clearVar(context, resultVar, false, true, taskVars);
            else
            {
                VarUtil.setVar(context, resultVar, elStr, true, taskVars, "eltest");
            }

            ok = true;
        }

        return ok;
    }


    public static synchronized boolean deleteElementGeoMarker(final Context context,
                                        String sceneName, String elName, String coordStr,
                                        String descStr)
    {
        boolean ok = false;

        SceneElement el = getElement(sceneName, elName);
        if (el != null)
        {
            if (el.getType() != SceneElement.ElementType.MAP)
                Log.error("SM", "deleteElementGeoMarker: bad element type: " + el.getType());
            else
            {
                final MapElement mel = (MapElement)el;

                Runnable runMe = null;

                // The order of precedence is coordinate, then label, then everything. The inner
                // ifs each have their own else, so each outer else pairs with the coordinate test
                // or the label test. When both strings are empty, all markers are deleted.
                if (!TextUtils.isEmpty(coordStr))
                    if (!mel.hasMarkerAt(coordStr))
                        Log.error("SM", "delete marker: none with coord " +  coordStr);
                    else
                    {
                        runMe = new Runnable() {
                            @Override
                            public void run() {
                                mel.deleteMarkerAt(coordStr);
                            }
                        };
                        ok = true;
                    }
                else if (!TextUtils.isEmpty(descStr))
                    if (!mel.hasMarkerLabelled(descStr))
                        Log.error("SM", "delete marker: none with label " +  descStr);
                    else
                    {
                        runMe = new Runnable() {
                            @Override
                            public void run() {
                                mel.deleteMarkerLabelled(descStr);
                            }
                        };
                        ok = true;
                    }
                else
                {
                    runMe = new Runnable() {
                        @Override
                        public void run() {
                            mel.deleteAllMarkers();
                        }
                    };
                    ok = true;
                }

                // ok reports that a deletion matched. The deletion itself runs later on the map
                // view's queue, and is skipped with a log when there is no map view.
                if (ok && (runMe != null))
                {
                    MyMapView mapView = mel.getMapView();
                    if (mapView != null)
                    {
                        mapView.post(runMe);
                    }
                    else
                        Log.error("SM", "deleteGeoMarker: no display");
                }
            }
        }

        return ok;
    }

    /**
     * Both colours are checked before the element type. Text, button, text edit and image elements
     * take the background colours, and list and spinner elements take their back colours. Any
     * other type is logged and returns false.
     */
    public static synchronized boolean setElementGradientColours(Context context,
                        String sceneName, String elName, String fromCol, String toCol)
    {
        boolean ok = false;

        SceneElement el = getElement(sceneName, elName);
        if (el != null)
        {
            if (!ColourUtil.isValidColour(fromCol))
                Log.error("SM", "setElementTextColour: invalid start colour: " + fromCol);
            else if (!ColourUtil.isValidColour(toCol))
                Log.error("SM", "setElementTextColour: invalid end colour: " + toCol);
            else
            {
                ElementColours backColours = null;
                switch(el.getType())
                {
                    case TEXT:
                    case BUTTON:
                    case TEXTEDIT:
                    case IMAGE:
                        backColours = el.getBackground();
                        break;
                    case LIST:
                    case SPINNER:
                        backColours = ((BackColourElement)el).getBackColours();
                        break;
                    default:
                        Log.error("SM", "setElementBackBorderColour: bad element type: " + el.getType());
                }

                if (backColours != null)
                {
                    backColours.setStartColour(fromCol);
                    backColours.setEndColour(toCol);
                    refreshElement(context, el, sceneName);
                    ok = true;
                }
            }
        }

        return ok;
    }



    /**
     * Rebuilds a scene's views for a container of scrW x scrH. The steps are: record the
     * orientation, set the container size, and rescale non-overlay scenes and full-display
     * blocking overlays. Then set up the background, detach, create and lay out views, apply the
     * background colour, initialise elements against the active store, attach element views, and
     * finally refresh list layouts.
     */
    public static synchronized void initShowScene(final Context context,
        Scene scene,
        int scrW, int scrH,
        boolean full,
        final String from)
    {
        Resources r = context.getResources();
        if (r == null)
            Log.error("SM", "initShowScene: null resources");
        else
            scene.setOrientation(r.getConfiguration().orientation);

        Log.debug("SM", "initShowScene: " + scene.getName() + ": ori " + scene.getOrientation() + " container " + scrW + "x" + scrH + " dims " + scene.getWidth() + "x" + scene.getHeight());

        scene.setContainerSize(scrW, scrH);

        // Overlays of other types keep their existing scale. They are positioned instead with
        // computeOverlayPosition.
        if (!scene.isOverlay() || scene.getOverlayType() == Scene.OverlayType.OverlayBlockingFullDisplay)
            scene.setScale(scene.computeScale(scrW, scrH, full, from + "/initShowScene"));

        scene.initBackground();

        scene.removeFromParent();

        scene.createViews(context, 0);

        scene.layoutViews();

        scene.getParentView().setBackgroundColor(scene.getBackgroundColour(context));

        scene.initElements(context, ProjectLookup.getActiveStore(context), 0);

        scene.addElementViews(context, 0);

        // List layouts are refreshed last, once all element views have been attached.
        for (SceneElement el : scene.getElementsOfType(SceneElement.ElementType.LIST))
        {
            ListElement gel = (ListElement) el;
            gel.refreshLayout();
        }

        Log.debug("SM", scene.getName() + " end dim " + scene.getWidth() + "x" + scene.getHeight());

    }

    public static synchronized boolean setElementBorder(Context context, String sceneName,
                                                  String elName,
                                                  int thick,
                                                  String colStr)
    {
        boolean ok = false;

        SceneElement el = getElement(sceneName, elName);
        if (el != null)
        {
            // The border may be at most half the element's width and half its height, using
            // integer halves. For a 100x40 element the limits are 50 and 20, so a thickness of 25
            // fails the height check.
            if (thick > el.getWidth() / 2)
                Log.error("SM", "setElementBorder: width > elementWidth / 2");
            else if (thick > el.getHeight() / 2)
                Log.error("SM", "setElementBorder: width > elementHeight / 2");
            else if (!ColourUtil.isValidColour(colStr))
                Log.error("SM", "setElementBorder: invalid colour: " + colStr);
            else
            {
                ElementColours bc = null;

                // Back colours are preferred over background colours when an element has both.
                if (el.hasBackColours())
                    bc = ((BackColourElement)el).getBackColours();
                else if (el.hasBackground())
                    bc = el.getBackground();
                else
                    Log.error("SM", "setElementBorder: bad element type: " + el.getType());

                if (bc != null)
                {
                    bc.setBorderWidth(thick);
                    bc.setBorderColour(colStr);
                    refreshElement(context, el, sceneName);
                    ok = true;
                }
            }
        }

        return ok;
    }


    /**
     * Code 57 sets the position and any other code sets the size, for whichever orientations are
     * flagged. With neither flag set, true is returned and nothing changes. A position of 0 is
     * allowed, but a size must be positive.
     */
    public static synchronized boolean setElementGeometry (final Context context,
                                                           final int code,
                                                    String sceneName, String elName,
                                                    boolean doPort, boolean doLand,
                                                    int xOrWidth, int yOrHeight,
                                                    final long durationMS)
    {
        boolean ok = false;

        SceneElement el = getElement(sceneName, elName);
        if (el != null)
        {
            boolean refresh = false;

            // These old values are captured before any change so the animation below can compute
            // distances and sizes.
            final int oldW = el.getWidth(),
                    oldH = el.getHeight(),
                    oldPosX = el.getX(),
                    oldPosY = el.getY();

            // 57: set position, else set size
            if (code == 57)
            {
                if (xOrWidth < 0)
                    Log.error("SM", "setGeom: negative x");
                else if (yOrHeight < 0)
                    Log.error("SM", "setGeom: negative y");
                else
                {
                    if (doLand)
                    {
                        el.setX(Scene.Orientation.Land, xOrWidth);
                        el.setY(Scene.Orientation.Land, yOrHeight);
                    }
                    if (doPort)
                    {
                        el.setX(Scene.Orientation.Port, xOrWidth);
                        el.setY(Scene.Orientation.Port, yOrHeight);
                    }
                    ok = true;
                }
            }
            else
            {
                if (xOrWidth <= 0)
                    Log.error("SM", "setGeom: negative or zero width");
                else if (yOrHeight <= 0)
                    Log.error("SM", "setGeom: negative or zero height");
                else
                {

                    for (Scene.Orientation o : Scene.Orientation.values())
                        if ((doLand && (o == Scene.Orientation.Land)) ||
                                (doPort && (o == Scene.Orientation.Port)))
                        {
                            int oldSize = el.getOrientationWidth(o);

                            el.setWidth(o, xOrWidth);
                            el.setHeight(o, yOrHeight);

                            if (el.hasChildScene())
                            {
                                // A child scene is scaled by the change in width. A width going
                                // from 200 to 300 scales its geometry by 1.5 in that orientation.
                                float scale = (float)xOrWidth / (float)oldSize;
                                Scene scaler = el.getContainer().getChildScene();
                                if (scaler.hasGeometry(o))
                                    scaler.scaleGeometry(o, scale, false);
                            }

                        }

                    ok = true;
                }
            }

            if (ok)
            {
                Scene scene = getScene(sceneName);

                // Passing the scene size again lets the element recompute its geometry against the
                // scene.
                el.setSceneSize(scene.getWidth(), scene.getHeight());

                if (el.hasChildScene())
                    el.getContainer().refreshLayout();


                if (el.hasView())
                {
                    if (durationMS > 0)
                    {
                      // A position change takes priority and is animated as a translation by the
                      // distance moved, for example a step from x 40 to x 100 translates by 60.
                      // Otherwise a size change is animated as a resize. Either animation
                      // refreshes the view when it ends.
                      if ((code == 57) && ((oldPosX != el.getX()) || (oldPosY != el.getY())))
                      {
                           el.getView().post(new Runnable() {
                               @Override
                               public void run() {
                                   AnimationUtil.translate(context,
                                           el.getView(),
                                           el.getX() - oldPosX,
                                           el.getY() - oldPosY,
                                           0,
                                           durationMS,
                                           new AnimationUtil() {
                                               @Override
                                               public void onAnimationEnd() {
                                                   el.refreshView();
                                               }
                                           });
                               }
                           });
                      }
                      else if ((oldW != el.getWidth()) || (oldH != el.getHeight()))
                      {
                           el.getView().post(new Runnable() {
                               @Override
                               public void run() {
                                   AnimationUtil.resize(context,
                                           el.getView(),
                                           el.getWidth(),
                                           el.getHeight(),
                                           0,
                                           durationMS,
                                           new AnimationUtil() {
                                               @Override
                                               public void onAnimationEnd() {
                                                   el.refreshView();
                                               }
                                           });
                               }
                           });
                      }
                      else
                          refresh = true;
                    }
                    else
                        refresh = true;
                }

                // Without a duration, or when nothing visible changed, the view is refreshed at
                // once.
                if (refresh)
                {
                    el.refreshView();
                }
            }


        }


        return ok;
    }


    public static synchronized void setSceneElementAttribute (Context context,
                                 String sceneName,
                                 String elName,
                                 String attrStr)
    {
        if (hasScene(sceneName))
        {
            String attr = attrStr;

            // A null attribute means the scene's stored attribute for the element is applied
            // again.
            if (attr == null)
                attr = getScene(sceneName).getAttribute(elName);

            scenes.get(sceneName).applyAttribute(context, elName, attr);
        }


    }



    /**
     * Applies to every registered scene that has an element of this name. sceneName is not
     * consulted.
     */
    public static synchronized void notifyElementChanged(Context context, String sceneName, String elName)
    {
        for(Scene scene : scenes.values())
            scene.applyAttribute(context, elName, scene.getAttribute(elName));
    }

    private static void refreshElement(Context context, SceneElement el, String sceneName)
    {
        refreshElementAux(context, el, sceneName, false);
    }

    /**
     * Updates the view only when the element is visible (or altState forces it), has a view, and
     * its scene is registered and visible. Changes to hidden scenes stay in the model until views
     * are rebuilt.
     */
    private static void refreshElementAux(Context context, SceneElement el, String sceneName, boolean altState)
    {
        if ((el.isVisible() || altState) && el.hasView())
        {
            Scene scene = getScene(sceneName);

            if ((scene != null) && scene.isVisible())
            {
                el.updateView(context, scene.getLocalVars());
            }
        }
    }

    /**
     * The scene is marked hidden without touching any window. Only built-in scenes are also
     * destroyed. The context entry is removed even when the name is unknown.
     */
    public static synchronized void closeScene(Context context, String sceneName)
    {
        if (hasScene(sceneName))
        {
            getScene(sceneName).setVisible(false);

            if (SceneRegistry.isBuiltin(sceneName))
                destroyScene(context, sceneName, false);
        }

        removeSceneContext(sceneName);
    }

    /**
     * Returns a new list, so callers can iterate it without holding the class lock. The Scene
     * objects in it are the registered ones.
     */
    public static synchronized List<Scene> getOverlayScenes()
    {
        ArrayList<Scene> overlays = new ArrayList<>();
        for (Scene scene : scenes.values())
        {
            if (scene.isOverlay())
                overlays.add(scene);
        }
        return overlays;
    }

    /**
     * Counts visible scenes that are built-in or floating. It does not use isOverlay.
     */
    public static synchronized boolean hasVisibleOverlayScene()
    {
        boolean result = false;

        for (Scene scene : scenes.values())
            if ((SceneRegistry.isBuiltin(scene.getName()) || scene.isFloating()) &&
                    scene.isVisible())
            {
                result = true;
                break;
            }

        return result;
    }

    /**
     * Returns -1 when the scene is unknown or has no timeout.
     */
    public static synchronized long getSceneTimeout (String sceneName)
    {
        long timeout = -1;
        Scene scene = scenes.get(sceneName);
        if (scene != null)
        {
            if (scene.hasTimeout())
                timeout = scene.getTimeout();
        }

        return timeout;
    }

    public static synchronized void setSceneContext(String sceneName, Context context)
    {
        sceneContexts.put(sceneName, context);
    }

    /**
     * Returns null when no context was set for the name.
     */
    public static synchronized Context getSceneContext (String sceneName)
    {
        return sceneContexts.containsKey(sceneName) ? sceneContexts.get(sceneName) : null;
    }

    public static synchronized void removeSceneContext (String sceneName)
    {
        sceneContexts.remove(sceneName);
    }

    public static synchronized void clearSceneContexts()
    {
        sceneContexts.clear();
    }

}
