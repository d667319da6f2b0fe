/*
 * Adds a set of back colours to a scene element, read from and written to the "bc" sub-bundle next
 * to what SceneElement stores.
 */
package net.ixletro.android.taskerm;

// an element whose whole back takes its colours, e.g. behind a list's items
public abstract class BackColourElement extends SceneElement {
    private final ElementColours backColours;

    protected BackColourElement(ElementType type, ActionBundle b) {
        super(type, b);
        // Without "bc" it builds a fresh ElementColours, so the field is never null.
        backColours = b.getBundle("bc") == null ? new ElementColours("") : new ElementColours(b.getBundle("bc"));
    }

    @Override
    public ActionBundle toBundle(int flags) {
        ActionBundle b = super.toBundle(flags);
        // Always written, so an element loaded without "bc" gains one on its next save.
        b.putBundle("bc", backColours.toBundle());
        return b;
    }

    public ElementColours getBackColours() {
        return backColours;
    }

    @Override
    public boolean hasBackColours() {
        return true;
    }

    @Override
    protected ElementColours getBackColoursShown() {
        return backColours;
    }
}
