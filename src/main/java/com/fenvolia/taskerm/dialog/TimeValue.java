package com.fenvolia.taskerm.dialog;

// a time of day picked in a dialog, on the 24 hour clock
public class TimeValue {
    private final int hour;
    private final int minute;

    public TimeValue(int hour, int minute) {
        this.hour = hour;
        this.minute = minute;
    }

    public int getHour() {
        return hour;
    }

    public int getMinute() {
        return minute;
    }
}
