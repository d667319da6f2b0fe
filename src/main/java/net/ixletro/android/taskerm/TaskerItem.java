/*
 * Declares an item whose args are addressed by index, readable untyped or through a getter per arg
 * class, alongside the item's code, naming, kind, condition and its saved form for a given
 * version.
 */
package net.ixletro.android.taskerm;

import android.content.Context;

/**
 * An item built from typed args: an action, with its condition and saved form.
 */
public interface TaskerItem {
    boolean isFlowControl();

    void setTextArg(int index, String value);

    ActionArg getArg(int index);

    TaskIcon getIconArg(int index);

    IntArg getIntArg(int index);

    BoolArg getBoolArg(int index);

    BundleArg getBundleArg(int index);

    TextArg getTextArg(int index);

    int getArgCount();

    int getCode();

    boolean hasCondition();

    int getArgType(int index);

    String getTypeName();

    String getActionName();

    int getKind();

    String getDisplayName(Context context);

    ConditionList getCondition();

    void setCondition(ConditionList condition);

    ActionBundle serialize(int version);
}
