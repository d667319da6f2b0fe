package net.ixletro.android.taskerm;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import java.io.File;
import java.io.InputStream;
import java.util.Set;

/**
 * An icon: a drawable of this app (built-in, by resource name), a drawable or the launcher icon of
 * another app (pkg set), or a custom image file path or URI. Empty when it has neither name nor
 * package.
 */
public class TaskIcon extends ActionArg implements StateArg {
    private String name;
    private String pkg;
    private boolean custom;

    public TaskIcon() {
    }

    public TaskIcon(ActionBundle b) {
        if (b == null)
            return;
        name = b.getString("name");
        pkg = b.getString("pkg");
        custom = b.getBoolean("custom", false);
    }

    /**
     * A drawable resource; one of this app's resources becomes a built-in icon.
     */
    public TaskIcon(Resources res, int resId) {
        name = res.getResourceEntryName(resId);
        pkg = res.getResourcePackageName(resId);
        if (pkg.equals(R.class.getPackage().getName()))
            pkg = null;
    }

    static TaskIcon forApp(String pkg) {
        TaskIcon icon = new TaskIcon();
        icon.pkg = pkg;
        return icon;
    }

    public boolean isEmpty() {
        return name == null && pkg == null;
    }

    public boolean isCustom() {
        return custom;
    }

    public boolean isBuiltIn() {
        return name != null && pkg == null && !custom;
    }

    public String getName() {
        return name;
    }

    public void setIcon(String name, boolean custom) {
        this.name = name;
        this.custom = custom;
        pkg = null;
    }

    public String getDescription() {
        return name != null ? name : pkg != null ? pkg : "";
    }

    /**
     * Null when the image or app can't be had.
     */
    public Drawable getDrawable(Context context) {
        try {
            if (custom) {
                if (name.startsWith("/"))
                    return Drawable.createFromPath(name);
                try (InputStream in = context.getContentResolver().openInputStream(Uri.parse(name))) {
                    return Drawable.createFromStream(in, name);
                }
            }
            PackageManager pm = context.getPackageManager();
            if (pkg != null && name == null)
                return pm.getApplicationIcon(pkg);
            Resources res = pkg == null ? context.getResources() : pm.getResourcesForApplication(pkg);
            int id = res.getIdentifier(name, "drawable", pkg == null ? context.getPackageName() : pkg);
            return id == 0 ? null : res.getDrawable(id, null);
        } catch (Exception e) {
            Log.warn("Task", "icon " + getDescription() + ": " + e);
            return null;
        }
    }

    public void collectDependencies(Set<ElementRef> refs) {
        if (isEmpty())
            return;
        if (custom)
            refs.add(new ElementRef(name.startsWith("/") ? ElementRef.RefType.FileIcon : ElementRef.RefType.URIIcon, name));
        else if (pkg != null)
            refs.add(new ElementRef(ElementRef.RefType.AppIcon, pkg));
        else
            refs.add(new ElementRef(ElementRef.RefType.BuiltinIcon, name));
    }

    @Override
    public void collectDependencies(PackageManager pm, Set<ElementRef> refs, int code, int argIndex, String sceneName) {
        collectDependencies(refs);
    }

    @Override
    public ActionBundle toBundle(int flags) {
        ActionBundle b = new ActionBundle("Img", 1);
        b.putString("name", name);
        b.putString("pkg", pkg);
        if (custom)
            b.putBoolean("custom", true);
        return b;
    }

    /**
     * Null when the icon is empty or its app is not installed.
     */
    public Uri getUri(Context context) {
        if (isEmpty())
            return null;
        if (custom)
            return name.startsWith("/") ? Uri.fromFile(new File(name)) : Uri.parse(name);
        String p = pkg == null ? context.getPackageName() : pkg;
        if (name != null)
            return Uri.parse("android.resource://" + p + "/drawable/" + name);
        try {
            return Uri.parse("android.resource://" + p + "/" + context.getPackageManager().getApplicationInfo(p, 0).icon);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    // Argument editors

    // no icon chosen, so the editor shows the default one
    public boolean isDefault() {
        return isEmpty();
    }

    public Drawable getDrawable(Context context, int width, int height) {
        Drawable d = getDrawable(context);
        if (d != null)
            d.setBounds(0, 0, width, height);
        return d;
    }

    // icons carry no tint colour of their own
    public boolean isTintable() {
        return false;
    }

    public int getTintColour() {
        return 0;
    }

    public void clear() {
        name = null;
        pkg = null;
        custom = false;
    }

    /**
     * An icon typed in as text rather than picked is kept as a custom image named by that text; it
     * can only be told apart when the text holds a variable.
     */
    public boolean isDirect() {
        return custom && VarUtil.containsVariables(name);
    }

    public String getDirectValue() {
        return custom ? name : null;
    }

    public void setDirectValue(String value) {
        setIcon(value, true);
    }
}
