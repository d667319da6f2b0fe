package net.ixletro.android.taskerm;

import android.content.Context;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class StateFeatureSink {
    /**
     * Orders the state categories by name; ids from lastFrom to lastTo go after the others.
     */
    public static void sortCategories(Context context, int lastFrom, int lastTo, List<Integer> categoryIds, Map<Integer, Integer> categoryNames) {
        Collections.sort(categoryIds, (a, b) -> {
            boolean aLast = a >= lastFrom && a <= lastTo;
            if (aLast != (b >= lastFrom && b <= lastTo))
                return aLast ? 1 : -1;
            return context.getString(categoryNames.get(a)).compareToIgnoreCase(context.getString(categoryNames.get(b)));
        });
    }
}
