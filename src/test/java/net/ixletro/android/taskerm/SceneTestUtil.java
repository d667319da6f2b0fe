package net.ixletro.android.taskerm;

// builds scenes in their saved form, as the store keeps them
class SceneTestUtil {
    // a portrait size, which landscape takes too
    static ActionBundle scene(String name, int w, int h, ActionBundle... elements) {
        ActionBundle b = new ActionBundle("Scene", 1);
        b.putString("name", name);
        b.putInt("pw", w);
        b.putInt("ph", h);
        for (int i = 0; i < elements.length; i++)
            b.putBundle(ActionBundle.indexedKey("el", i), elements[i]);
        return b;
    }

    static ActionBundle element(String type, String name, int x, int y, int w, int h) {
        ActionBundle b = new ActionBundle("Element", 1);
        b.putString("type", type);
        b.putString("name", name);
        b.putInt("px", x);
        b.putInt("py", y);
        b.putInt("pw", w);
        b.putInt("ph", h);
        return b;
    }
}
