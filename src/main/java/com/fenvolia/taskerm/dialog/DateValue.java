/*
 * Holds the year, month and day given to the constructor; they are final and only read back
 * through the getters.
 */
package com.fenvolia.taskerm.dialog;

// a day picked in a dialog; month counts from 1
public class DateValue {
    private final int year;
    private final int month;
    private final int day;

    public DateValue(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }

    public int getDay() {
        return day;
    }
}
