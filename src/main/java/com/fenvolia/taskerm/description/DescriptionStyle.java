package com.fenvolia.taskerm.description;

// how a task's description is laid out; callers here pass none and get the plain text form
public enum DescriptionStyle {
}
