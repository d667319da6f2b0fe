package com.fenvolia.taskerm.helper;

// an action's own part of its editor
public interface EditHelper {
    // an arg row's value was chosen
    void onItemSelected(int position);
}
