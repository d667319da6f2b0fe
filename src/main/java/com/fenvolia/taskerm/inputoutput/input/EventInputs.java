package com.fenvolia.taskerm.inputoutput.input;

// inputs handed to an event by whatever fires it, passed on to its subscribers
public class EventInputs {
}
