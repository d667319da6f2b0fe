/*
 * Decimal text of an int, without grouping: -42 gives "-42".
 */
package com.fenvolia.taskerm.util;

public class IntFormatter {
    public static String format(int value) {
        return Integer.toString(value);
    }
}
