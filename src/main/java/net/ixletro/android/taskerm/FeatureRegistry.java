package net.ixletro.android.taskerm;

import android.content.Context;

import java.util.List;

/**
 * Search results among a registry's built-in items.
 */
public class FeatureRegistry {
    /**
     * One node per item whose name matches the search; per item when all, or when the search
     * names the kind. A node's source is idPrefix and the item's id, e.g. "sh165".
     */
    public static void addFeatures(Context context, FeatureSource source, FeatureType.FeatureKind kind, String[] names, String idPrefix, StateSpec[] specs, boolean all, List<FeatureType> features) {
        boolean wholeKind = all || source.includesKind(context.getResources(), kind);
        for (int i = 0; i < names.length; i++) {
            boolean matched = source.matches(names[i]);
            if (wholeKind || matched)
                features.add(new FeatureType(kind, names[i], matched, idPrefix + specs[i].getId()));
        }
    }
}
