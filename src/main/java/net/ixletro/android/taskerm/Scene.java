package net.ixletro.android.taskerm;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

/**
 * A user-made screen: a size for each orientation, a background and elements in depth order (the
 * last is drawn on top), saved as an ActionBundle of type "Scene". Once created by SceneManager it
 * also holds how it is shown, its local variables, its views (the scene view inside a parent view
 * that goes into a window or activity) and the listener its elements' events go to.
 */
public class Scene {
    public enum Style {None, Fade, Slide}

    /**
     * How a scene is shown, in the order of the choices of the show scene action (47).
     */
    public enum OverlayType {Dialog, DialogDimBehind, Overlay, OverlayBlocking, Activity, ActivityNoTitle, ActivityFullWindowNoTitle, ActivityFullDisplay, OverlayBlockingFullDisplay}

    // how an activity scene leaves when hidden
    public enum SceneExitAnimation { None, Fade, Slide }

    public enum Orientation { Land, Port }

    public interface SceneEventListener {
        // taskCode -1: no task
        void onSceneEvent(int taskCode, TaskAction[] taskActions, int priority, ArrayList<SceneVar> vars);
    }

    private static final String TAG = "Scene";
    // event tasks run at a task's default priority
    private static final int EVENT_PRIORITY = 5;
    // the back of a dimmed scene's window
    private static final int DIM_COLOUR = 0x80000000;

    private final String name;
    private final int version;
    // per Orientation ordinal: width, height
    private final int[][] size = new int[2][2];
    private final ElementColours background;
    private final int timeout;
    private final boolean passive;
    private final ArrayList<SceneElement> elements = new ArrayList<>();
    private final HashMap<String, String> attributes = new HashMap<>();

    private Orientation orientation = Orientation.Port;
    private OverlayType overlayType;
    private boolean visible;
    private boolean shownAsOverlay;
    private boolean dimBackground;
    private boolean landscapeInBounds;
    private boolean anchorOverlayX;
    private boolean anchorOverlayY;
    private int horizontalOffset;
    private int verticalOffset;
    private int taskId = -1;
    private int elementMode;
    private int containerWidth;
    private int containerHeight;
    private float scale = 1;
    private Bundle localVars;
    private SceneEventListener eventListener;
    private ViewGroup parentView;
    private MyRelativeLayout view;
    private Drawable backDrawable;

    /**
     * Throws on a bundle of another type or an element it can't read.
     */
    public Scene(ActionBundle b) {
        b.checkVersion("Scene", 1);
        name = b.getString("name");
        version = b.getInt("ver");
        for (Orientation o : Orientation.values()) {
            size[o.ordinal()][0] = b.getInt(sizeKey(o, "w"));
            size[o.ordinal()][1] = b.getInt(sizeKey(o, "h"));
        }
        background = b.getBundle("bg") == null ? null : new ElementColours(b.getBundle("bg"));
        timeout = b.getInt("to", -1);
        passive = b.getBoolean("pas", false);
        for (int i = 0; b.containsKey(ActionBundle.indexedKey("el", i)); i++)
            addElement(SceneElement.fromBundle(b.getBundle(ActionBundle.indexedKey("el", i))));
    }

    public ActionBundle pack(int flags) {
        ActionBundle b = new ActionBundle("Scene", 1);
        b.putString("name", name);
        b.putInt("ver", version);
        for (Orientation o : Orientation.values()) {
            b.putInt(sizeKey(o, "w"), size[o.ordinal()][0]);
            b.putInt(sizeKey(o, "h"), size[o.ordinal()][1]);
        }
        if (background != null)
            b.putBundle("bg", background.toBundle());
        b.putInt("to", timeout);
        b.putBoolean("pas", passive);
        for (int i = 0; i < elements.size(); i++)
            b.putBundle(ActionBundle.indexedKey("el", i), elements.get(i).toBundle(flags));
        return b;
    }

    private static String sizeKey(Orientation o, String what) {
        return (o == Orientation.Land ? "l" : "p") + what;
    }

    // a new scene from the saved form: no views, shown nowhere
    public Scene copy() {
        return new Scene(pack(0));
    }

    public static boolean needsOverlayPermission(OverlayType type) {
        return type == OverlayType.Overlay || type == OverlayType.OverlayBlocking || type == OverlayType.OverlayBlockingFullDisplay;
    }

    public static boolean isFullDisplay(OverlayType type) {
        return type == OverlayType.ActivityFullDisplay || type == OverlayType.OverlayBlockingFullDisplay;
    }

    // the scope of an event's variables: the scene, and the element when there is one
    public static String makeScope(String sceneName, String elementOrNull) {
        return "scene:" + sceneName + (elementOrNull == null ? "" : "/" + elementOrNull);
    }

    // the event type for an event of the scene itself, else the element's name
    public static String getEventElementName(ArrayList<SceneVar> vars) {
        String element = null;
        String type = null;
        for (SceneVar v : vars) {
            if (v.name.equals("%element_name"))
                element = v.value;
            else if (v.name.equals("%event_type"))
                type = v.value;
        }
        return ElementNames.getSceneElementName().equals(element) ? type : element;
    }

    public String getName() {
        return name;
    }

    public int getVersion() {
        return version;
    }

    public boolean hasTimeout() {
        return timeout > 0;
    }

    // seconds
    public long getTimeout() {
        return timeout;
    }

    public boolean isPassive() {
        return passive;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setShownAsOverlay(boolean shownAsOverlay) {
        this.shownAsOverlay = shownAsOverlay;
    }

    public boolean isOverlay() {
        return needsOverlayPermission(overlayType);
    }

    // text edits can't be typed in: an overlay window never takes the keyboard
    public boolean canShowAsOverlay() {
        return !hasElementOfType(SceneElement.ElementType.TEXTEDIT);
    }

    // shown as an overlay that lets touches through to what is under it
    public boolean isFloating() {
        return shownAsOverlay && overlayType == OverlayType.Overlay;
    }

    public OverlayType getOverlayType() {
        return overlayType;
    }

    public void setOverlayType(OverlayType overlayType) {
        this.overlayType = overlayType;
    }

    public void setOverlayOffsets(int h, int v) {
        horizontalOffset = h;
        verticalOffset = v;
    }

    public int getHorizontalOffset() {
        return horizontalOffset;
    }

    public int getVerticalOffset() {
        return verticalOffset;
    }

    public void setDimBackground(boolean dimBackground) {
        this.dimBackground = dimBackground;
    }

    public boolean isDimBackground() {
        return dimBackground;
    }

    public void setLandscapeInBounds(boolean landscapeInBounds) {
        this.landscapeInBounds = landscapeInBounds;
    }

    public boolean isLandscapeInBounds() {
        return landscapeInBounds;
    }

    public void setAnchorOverlayX(boolean anchor) {
        anchorOverlayX = anchor;
    }

    public void setAnchorOverlayY(boolean anchor) {
        anchorOverlayY = anchor;
    }

    public boolean isAnchorOverlayX() {
        return anchorOverlayX;
    }

    public boolean isAnchorOverlayY() {
        return anchorOverlayY;
    }

    // the task that showed the scene
    public void setTaskId(int taskId) {
        this.taskId = taskId;
    }

    public boolean hasLocalVars() {
        return localVars != null;
    }

    public Bundle getLocalVars() {
        return localVars;
    }

    public void setLocalVars(Bundle vars) {
        localVars = vars;
    }

    public ProjectLookup getLookup(Context context) {
        return ProjectLookup.getStore(context);
    }

    // lifecycle, as SceneManager runs it

    public void init(Context context) {
        parentView = new FrameLayout(context);
    }

    // elements keep inside the scene's size
    public void onCreate(Context context) {
        for (SceneElement el : elements)
            el.setSceneSize(getLayoutWidth(), getLayoutHeight());
    }

    // a destroyed scene runs nothing more
    public void onDestroy(Context context) {
        eventListener = null;
    }

    public void releaseResources() {
        for (SceneElement el : elements)
            el.releaseResources();
    }

    public void dispatchMapEvent(MyMapView.LifecycleEvent event, Bundle state) {
        for (SceneElement el : getElementsOfType(SceneElement.ElementType.MAP)) {
            MyMapView map = ((MapElement) el).getMapView();
            if (map != null)
                map.onLifecycleEvent(event, state);
        }
    }

    public void clearViews() {
        for (SceneElement el : elements)
            el.destroy();
        if (parentView != null)
            parentView.removeAllViews();
        view = null;
    }

    // views

    public boolean hasParent() {
        return parentView != null && parentView.getParent() != null;
    }

    public void removeFromParent() {
        if (hasParent() && parentView.getParent() instanceof ViewGroup)
            ((ViewGroup) parentView.getParent()).removeView(parentView);
    }

    public ViewGroup getParentView() {
        return parentView;
    }

    public void setParentView(ViewGroup parentView) {
        this.parentView = parentView;
    }

    public View getView() {
        return view;
    }

    public MyRelativeLayout createView(Context context) {
        view = new MyRelativeLayout(context);
        if (backDrawable == null)
            initBackground();
        view.setBackground(backDrawable);
        return view;
    }

    // the parent view is kept, so a window that holds it stays
    public void createViews(Context context, int flags) {
        elementMode = flags;
        if (parentView == null)
            init(context);
        parentView.removeAllViews();
        parentView.addView(createView(context));
    }

    public void initBackground() {
        backDrawable = background == null ? null : background.makeDrawable(scale);
    }

    // the dim colour for a dimmed scene, else its background or the theme's
    public int getBackgroundColour(Context context) {
        if (dimBackground)
            return DIM_COLOUR;
        if (background != null && background.hasColour())
            return background.getColour();
        return ThemeUtils.getColour(context, android.R.attr.colorBackground, TAG);
    }

    // the scene view takes its scaled size, within the container
    public void layoutViews() {
        int w = getWidth();
        int h = getHeight();
        if (containerWidth > 0) {
            w = Math.min(w, containerWidth);
            h = Math.min(h, containerHeight);
        }
        view.setLayoutParams(new FrameLayout.LayoutParams(w, h));
    }

    public void setContainerSize(int width, int height) {
        containerWidth = width;
        containerHeight = height;
    }

    /**
     * The scale that fits the scene into width x height: full makes it fill the space, else it is
     * only shrunk. 1 for a scene with no size.
     */
    public float computeScale(int width, int height, boolean full, String from) {
        int w = getLayoutWidth();
        int h = getLayoutHeight();
        if (w == 0 || h == 0)
            return 1;
        float fit = Math.min((float) width / w, (float) height / h);
        Log.debug(TAG, from + ": " + name + " scale to fit " + fit);
        return full ? fit : Math.min(1, fit);
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    // orientation and size

    public void setOrientation(int configOrientation) {
        orientation = toOrientation(configOrientation);
    }

    public Orientation getOrientation() {
        return orientation;
    }

    public Orientation toOrientation(int configOrientation) {
        return configOrientation == Configuration.ORIENTATION_LANDSCAPE ? Orientation.Land : Orientation.Port;
    }

    public boolean hasGeometry(Orientation o) {
        return size[o.ordinal()][0] > 0;
    }

    // the size of the orientation, or of the other one when that has none
    private int[] layoutSize() {
        return hasGeometry(orientation) ? size[orientation.ordinal()] : size[1 - orientation.ordinal()];
    }

    public int getLayoutWidth() {
        return layoutSize()[0];
    }

    public int getLayoutHeight() {
        return layoutSize()[1];
    }

    public int getWidth() {
        return Math.round(getLayoutWidth() * scale);
    }

    public int getHeight() {
        return Math.round(getLayoutHeight() * scale);
    }

    // sizeOnly leaves the elements as they are
    public void scaleGeometry(Orientation o, float by, boolean sizeOnly) {
        int[] s = size[o.ordinal()];
        s[0] = Math.round(s[0] * by);
        s[1] = Math.round(s[1] * by);
        if (!sizeOnly)
            for (SceneElement el : elements)
                el.scaleGeometry(o, by);
    }

    // elements

    public boolean hasElement(String elName) {
        return getElementIndex(elName) != -1;
    }

    public SceneElement getElement(String elName) {
        int i = getElementIndex(elName);
        return i == -1 ? null : elements.get(i);
    }

    public List<String> getElementNames() {
        ArrayList<String> names = new ArrayList<>();
        for (SceneElement el : elements)
            names.add(el.getName());
        return names;
    }

    // on top of the others
    public void addElement(SceneElement el) {
        el.setScene(this);
        elements.add(el);
    }

    public void removeElement(SceneElement el) {
        elements.remove(el);
        if (view != null && el.hasView())
            view.removeView(el.getView());
    }

    // drops what the scene keeps for the name apart from the element
    public void forgetElement(String elName) {
        attributes.remove(elName);
    }

    public boolean hasElementOfType(SceneElement.ElementType type) {
        return !getElementsOfType(type).isEmpty();
    }

    public List<SceneElement> getElementsOfType(SceneElement.ElementType type) {
        ArrayList<SceneElement> found = new ArrayList<>();
        for (SceneElement el : elements)
            if (el.getType() == type)
                found.add(el);
        return found;
    }

    /**
     * Names as a pattern: alternatives split by /, * standing for any text. Null when none match.
     */
    public List<SceneElement> getMatchingElements(String pattern) {
        StringBuilder regex = new StringBuilder();
        for (String part : pattern.split("/"))
            regex.append(regex.length() == 0 ? "" : "|").append(Pattern.quote(part).replace("*", "\\E.*\\Q"));
        Pattern p = Pattern.compile(regex.toString());
        ArrayList<SceneElement> found = new ArrayList<>();
        for (SceneElement el : elements)
            if (p.matcher(el.getName()).matches())
                found.add(el);
        return found.isEmpty() ? null : found;
    }

    // depth from 0 at the bottom; false for an unknown element or a depth past the top
    public boolean setElementIndex(String elName, int index) {
        int from = getElementIndex(elName);
        if (from == -1 || index >= elements.size())
            return false;
        elements.add(index, elements.remove(from));
        return true;
    }

    public int getElementIndex(String elName) {
        for (int i = 0; i < elements.size(); i++)
            if (elements.get(i).getName().equals(elName))
                return i;
        return -1;
    }

    // brings each view to the top in depth order, so the last element ends on top
    public void reorderElementViews() {
        for (SceneElement el : elements)
            if (el.hasView())
                el.getView().bringToFront();
    }

    public void addElementView(SceneElement el) {
        view.addView(el.getView());
        el.refreshView();
    }

    public void addElementViews(Context context, int flags) {
        for (SceneElement el : elements)
            if (el.hasView())
                addElementView(el);
    }

    // SceneManager's way: views made, filled and their events bound
    public void initElements(Context context, TaskStoreView lookup, int flags) {
        initElements(context, flags);
        startElements(context, flags);
        setupElements(context, lookup, flags);
    }

    // the steps one by one, as a thumbnail takes them: make views, add them, fill them, bind events
    public void initElements(Context context, int flags) {
        elementMode = flags;
        for (SceneElement el : elements) {
            el.setSceneSize(getLayoutWidth(), getLayoutHeight());
            el.init(context, null, flags);
        }
    }

    public void bindElements() {
        addElementViews(null, elementMode);
    }

    public void startElements(Context context, int flags) {
        for (SceneElement el : elements)
            el.updateView(context, localVars);
    }

    public void setupElements(Context context, TaskStoreView lookup, int flags) {
        for (SceneElement el : elements)
            el.bindEvents(lookup);
    }

    // the mode new elements take: the init flags of the others
    public int getElementMode() {
        return elementMode;
    }

    // a new element is a third as wide and a tenth as high as the scene
    public Point getElementDefaults() {
        return new Point(getLayoutWidth() / 3, getLayoutHeight() / 10);
    }

    // a thumbnail's steps, before createView

    public void prepare() {
        scale = 1;
        removeFromParent();
    }

    public void setMaxSize(int width, int height) {
        setContainerSize(width, height);
    }

    public void measure(int width, int height, boolean full, String from) {
        setScale(computeScale(width, height, full, from));
    }

    // events

    public void setEventListener(SceneEventListener listener) {
        eventListener = listener;
    }

    void fireEvent(SceneElement el, String eventType, int taskCode, TaskAction[] actions, SceneVar... extra) {
        if (eventListener == null)
            return;
        ArrayList<SceneVar> vars = new ArrayList<>();
        vars.add(new SceneVar("%element_name", el.getName()));
        vars.add(new SceneVar("%event_type", eventType));
        for (SceneVar v : extra)
            vars.add(v);
        eventListener.onSceneEvent(taskCode, actions, EVENT_PRIORITY, vars);
    }

    public void sendVideoEvent(int event) {
        for (SceneElement el : getElementsOfType(SceneElement.ElementType.VIDEO))
            ((VideoElement) el).onEvent(event);
    }

    /**
     * An element's attribute is the text that describes it to accessibility services; it may hold
     * the scene's variables. A null attribute drops it.
     */
    public String getAttribute(String elName) {
        return attributes.get(elName);
    }

    public void applyAttribute(Context context, String elName, String attr) {
        if (attr == null)
            attributes.remove(elName);
        else
            attributes.put(elName, attr);
        SceneElement el = getElement(elName);
        if (el != null && el.hasView())
            el.getView().setContentDescription(attr == null ? null : VarUtil.replaceVariables(context, attr, localVars));
    }
}
