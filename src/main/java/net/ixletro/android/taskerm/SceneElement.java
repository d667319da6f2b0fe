package net.ixletro.android.taskerm;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * A part of a scene: its name, type, place and size for each orientation (scene units, scaled when
 * shown), visibility, the tasks its events run, and its view once the scene builds views. Saved as
 * an ActionBundle of type "Element"; fromBundle makes the class of its type.
 */
public abstract class SceneElement {
    public enum ElementType { WEB, VIDEO, TEXT, BUTTON, TEXTEDIT, SLIDER, MAP, IMAGE, PICKER, LIST, SPINNER, CHECKBOX, SWITCH, TOGGLE }

    public enum ElementProperty { Value, MaxValue, Position, Size, Visibile, Depth }

    // init flag: a preview such as a thumbnail, whose views run nothing
    public static final int FLAG_PREVIEW = 16;

    // events, as indices of tasks; EVENT_NAMES gives %event_type
    protected static final int TAP = 0, LONG_TAP = 1, CHANGE = 2;
    private static final String[] EVENT_KEYS = { "tap", "ltap", "chg" };
    private static final String[] EVENT_NAMES = { "Tap", "LongTap", "Change" };
    private static final String[] GEOM_KEYS = { "x", "y", "w", "h" };
    private static final int X = 0, Y = 1, W = 2, H = 3;

    private final ElementType type;
    private String name;
    // per Scene.Orientation ordinal: x, y, width, height
    private final int[][] geom = new int[2][4];
    private final int[] tasks = { -1, -1, -1 };
    private boolean visible;
    private int mode;
    private int sceneWidth;
    protected ElementColours background;
    protected Scene scene;
    protected View view;
    // the number of a picker or slider, from min to max; a toggle's is 1 on, 0 off
    protected int min;
    protected int max;
    protected int value;

    protected SceneElement(ElementType type, ActionBundle b) {
        this.type = type;
        name = b.getString("name");
        for (Scene.Orientation o : Scene.Orientation.values())
            for (int i = 0; i < 4; i++)
                geom[o.ordinal()][i] = b.getInt(geomKey(o, i));
        for (int i = 0; i < tasks.length; i++)
            tasks[i] = b.getInt(EVENT_KEYS[i], -1);
        visible = b.getBoolean("vis", true);
        if (b.getBundle("bg") != null)
            background = new ElementColours(b.getBundle("bg"));
    }

    /**
     * Throws on a bundle of another type, and on an unknown element type.
     */
    public static SceneElement fromBundle(ActionBundle b) {
        b.checkVersion("Element", 1);
        ElementType type = ElementType.valueOf(b.getString("type"));
        switch (type) {
            case WEB: return new WebElement(type, b);
            case VIDEO: return new VideoElement(type, b);
            case TEXT: return new TextElement(type, b);
            case BUTTON: return new ButtonElement(type, b);
            case TEXTEDIT: return new TextEditElement(type, b);
            case SLIDER: return new SliderElement(type, b);
            case MAP: return new MapElement(type, b);
            case IMAGE: return new ImageElement(type, b);
            case PICKER: return new PickerElement(type, b);
            case LIST: return new ListElement(type, b);
            case SPINNER: return new SpinnerElement(type, b);
            default: return new ToggleElement(type, b);
        }
    }

    public ActionBundle toBundle(int flags) {
        ActionBundle b = new ActionBundle("Element", 1);
        b.putString("type", type.name());
        b.putString("name", name);
        for (Scene.Orientation o : Scene.Orientation.values())
            for (int i = 0; i < 4; i++)
                b.putInt(geomKey(o, i), geom[o.ordinal()][i]);
        for (int i = 0; i < tasks.length; i++)
            if (tasks[i] != -1)
                b.putInt(EVENT_KEYS[i], tasks[i]);
        b.putBoolean("vis", visible);
        if (background != null)
            b.putBundle("bg", background.toBundle());
        return b;
    }

    private static String geomKey(Scene.Orientation o, int i) {
        return (o == Scene.Orientation.Land ? "l" : "p") + GEOM_KEYS[i];
    }

    // the value starts at min when none was saved
    protected void readValue(ActionBundle b, int defaultMax) {
        min = b.getInt("min", 0);
        max = b.getInt("max", defaultMax);
        value = b.getInt("val", min);
    }

    protected void putValue(ActionBundle b) {
        b.putInt("min", min);
        b.putInt("max", max);
        b.putInt("val", value);
    }

    public int getMin() {
        return min;
    }

    public int getMax() {
        return max;
    }

    public void setValue(int value) {
        this.value = value;
    }

    protected abstract View makeView(Context context);

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ElementType getType() {
        return type;
    }

    public boolean usesWebView() {
        return false;
    }

    void setScene(Scene scene) {
        this.scene = scene;
    }

    // a new element takes the size the scene gives for each orientation it has none for
    public void applyDefaults(Point size) {
        for (int[] g : geom) {
            if (g[W] == 0) {
                g[W] = size.x;
                g[H] = size.y;
            }
        }
    }

    public void setElementMode(int mode) {
        this.mode = mode;
    }

    protected boolean isPreview() {
        return (mode & FLAG_PREVIEW) != 0;
    }

    // a view is kept inside a scene this wide
    public void setSceneSize(int width, int height) {
        sceneWidth = width;
    }

    /**
     * Makes the view. Its tap and long tap run tasks only when the lookup holds them, and a preview
     * runs nothing.
     */
    public void init(Context context, TaskStoreView lookup, int flags) {
        mode |= flags;
        view = makeView(context);
        if (lookup != null)
            bindEvents(lookup);
    }

    public void initWithVars(Context context, TaskStoreView lookup, int flags, Bundle vars) {
        init(context, lookup, flags);
        updateView(context, vars);
    }

    void bindEvents(TaskStoreView lookup) {
        if (isPreview())
            return;
        if (lookup.hasTaskId(tasks[TAP]))
            view.setOnClickListener(v -> fireEvent(TAP, null));
        if (lookup.hasTaskId(tasks[LONG_TAP]))
            view.setOnLongClickListener(v -> {
                fireEvent(LONG_TAP, null);
                return true;
            });
    }

    /**
     * Hands the event to the scene when it has a task or actions to run.
     */
    protected void fireEvent(int event, TaskAction[] actions, SceneVar... vars) {
        if (scene != null && !isPreview() && (tasks[event] != -1 || actions != null))
            scene.fireEvent(this, EVENT_NAMES[event], tasks[event], actions, vars);
    }

    // variables in texts take their values from the scene's
    protected String expand(Context context, String text, Bundle vars) {
        return VarUtil.replaceVariables(context, text, vars);
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    // now: show or hide the view at once too
    public void setDisplayed(boolean now, boolean displayed) {
        visible = displayed;
        if (now && view != null)
            view.setVisibility(displayed ? View.VISIBLE : View.GONE);
    }

    /**
     * Puts every property in the view; subclasses add their own.
     */
    public void updateView(Context context, Bundle vars) {
        if (view == null)
            return;
        ElementColours back = getBackColoursShown();
        if (back != null)
            view.setBackground(back.makeDrawable(getScale()));
        refreshView();
    }

    protected ElementColours getBackColoursShown() {
        return background;
    }

    private float getScale() {
        return scene == null ? 1 : scene.getScale();
    }

    /**
     * Places and sizes the view from the geometry of the scene's orientation, and shows or hides it.
     */
    public void refreshView() {
        if (view == null)
            return;
        float scale = getScale();
        int[] g = geometry();
        int w = sceneWidth > g[X] ? Math.min(g[W], sceneWidth - g[X]) : g[W];
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(Math.round(w * scale), Math.round(g[H] * scale));
        lp.leftMargin = Math.round(g[X] * scale);
        lp.topMargin = Math.round(g[Y] * scale);
        view.setLayoutParams(lp);
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public boolean hasView() {
        return view != null;
    }

    public View getView() {
        return view;
    }

    public void hideView() {
        if (view != null)
            view.setVisibility(View.GONE);
    }

    // stops what the element plays or loads; the view stays
    public void releaseResources() {
    }

    public void destroy() {
        releaseResources();
        view = null;
    }

    // null: the element has no value of that kind
    public String getValue(Context context) {
        return null;
    }

    public String getMaxValue(Context context) {
        return null;
    }

    public String getPositionString() {
        return getX() + "," + getY();
    }

    public String getSizeString() {
        return getWidth() + "," + getHeight();
    }

    public boolean hasBackground() {
        return background != null;
    }

    public ElementColours getBackground() {
        return background;
    }

    public boolean hasBackColours() {
        return false;
    }

    // the geometry of the scene's orientation, or of the other one when that has none
    private int[] geometry() {
        int o = (scene == null ? Scene.Orientation.Port : scene.getOrientation()).ordinal();
        return geom[o][W] > 0 ? geom[o] : geom[1 - o];
    }

    public int getX() {
        return geometry()[X];
    }

    public int getY() {
        return geometry()[Y];
    }

    public int getWidth() {
        return geometry()[W];
    }

    public int getHeight() {
        return geometry()[H];
    }

    public void setX(Scene.Orientation o, int x) {
        geom[o.ordinal()][X] = x;
    }

    public void setY(Scene.Orientation o, int y) {
        geom[o.ordinal()][Y] = y;
    }

    public void setWidth(Scene.Orientation o, int width) {
        geom[o.ordinal()][W] = width;
    }

    public void setHeight(Scene.Orientation o, int height) {
        geom[o.ordinal()][H] = height;
    }

    public int getOrientationWidth(Scene.Orientation o) {
        return geom[o.ordinal()][W];
    }

    void scaleGeometry(Scene.Orientation o, float scale) {
        int[] g = geom[o.ordinal()];
        for (int i = 0; i < 4; i++)
            g[i] = Math.round(g[i] * scale);
    }

    // only a list holds other parts, and none holds a child scene
    public boolean hasChildScene() {
        return false;
    }

    public ListElement getContainer() {
        return null;
    }
}
