package net.ixletro.android.taskerm;

import android.content.res.Resources;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of search results: a user task, action or action param, with the item it stands for.
 */
public class FeatureType {
    public enum FeatureKind {
        UserTask(R.string.word_task), UserAction(R.string.word_action), UserActionParam(R.string.word_parameter),
        FeatureState(R.string.word_state), FeatureStatePlugin(R.string.cn_plugin);

        private final int labelRes;

        FeatureKind(int labelRes) {
            this.labelRes = labelRes;
        }
    }

    private final FeatureKind kind;
    private final String label;
    private final boolean matched;
    private final Object source;
    private TaskIcon icon;
    private final List<FeatureType> children = new ArrayList<>();
    /**
     * Set when the query named the item's kind, so the node is kept whole.
     */
    public boolean committed;
    /**
     * Set when the query named the kind of a task node.
     */
    public boolean typeMatch;

    public FeatureType(FeatureKind kind, String label, boolean matched, Object source) {
        this.kind = kind;
        this.label = label;
        this.matched = matched;
        this.source = source;
    }

    /**
     * The icon is kept only when useIcon.
     */
    public FeatureType(FeatureKind kind, String label, TaskIcon icon, boolean useIcon, Object source) {
        this(kind, label, useIcon, source);
        if (useIcon)
            this.icon = icon;
    }

    public static String getLabel(Resources res, FeatureKind kind) {
        return ResourceStrings.getString(res, kind.labelRes);
    }

    public void addChild(FeatureType child) {
        children.add(child);
    }

    public void addChildren(List<FeatureType> more) {
        children.addAll(more);
    }
}
