package com.fenvolia.taskerm.util;

// an error whose message can be shown to the user as a toast
public interface Toastable {
}
