package net.ixletro.android.taskerm;

import android.content.res.Resources;

/**
 * A reference to a resource such as a sound or image: its URI and the name shown for it.
 */
public class ResourceArg extends ActionArg {
    private String uri;
    private String name;

    public ResourceArg() {
    }

    public ResourceArg(ActionBundle b) {
        if (b == null)
            return;
        uri = b.getString("uri");
        name = b.getString("name");
    }

    /**
     * The name, else the URI, else the unset word.
     */
    public String getDescription(Resources res) {
        if (name != null)
            return name;
        return uri != null ? uri : ResourceStrings.getString(res, R.string.word_unset);
    }

    @Override
    public ActionBundle toBundle(int flags) {
        ActionBundle b = new ActionBundle("Res", 1);
        b.putString("uri", uri);
        b.putString("name", name);
        return b;
    }
}
