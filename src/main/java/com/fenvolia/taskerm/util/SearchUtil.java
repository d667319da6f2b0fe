package com.fenvolia.taskerm.util;

import java.util.List;

public class SearchUtil {
    /**
     * Adds the names not yet listed that hold every word of the query, in any order, ignoring
     * case: "near wifi" finds "Wifi Near".
     */
    public static void addMatches(List<String> matches, String query, String[] names) {
        String[] words = query.toLowerCase().trim().split("\\s+");
        for (String name : names) {
            boolean all = !matches.contains(name);
            for (String word : words)
                all &= name.toLowerCase().contains(word);
            if (all)
                matches.add(name);
        }
    }
}
