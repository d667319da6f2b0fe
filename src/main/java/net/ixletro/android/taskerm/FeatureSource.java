package net.ixletro.android.taskerm;

import android.content.res.Resources;

/**
 * A search over the user's items: text that names, labels or values contain, ignoring case.
 */
public class FeatureSource {
    private final String query;

    public FeatureSource(String query) {
        this.query = query.toLowerCase();
    }

    public boolean matches(String text) {
        return text != null && text.toLowerCase().contains(query);
    }

    /**
     * Whether the query names a whole kind of item, e.g. "action".
     */
    public boolean includesKind(Resources res, FeatureType.FeatureKind kind) {
        return matches(FeatureType.getLabel(res, kind));
    }
}
