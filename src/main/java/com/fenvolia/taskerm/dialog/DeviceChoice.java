package com.fenvolia.taskerm.dialog;

// the device the user chose from a device list
public class DeviceChoice<T> {
    private final T item;

    public DeviceChoice(T item) {
        this.item = item;
    }

    public T getItem() {
        return item;
    }
}
