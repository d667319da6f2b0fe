package com.fenvolia.taskerm.util;

import android.app.Activity;
import android.os.Bundle;

import com.fenvolia.taskerm.event.app.SecondaryAppEventsKtKt;

// the app's second entry: opening it fires the Secondary App Opened event, and nothing shows
public class ActivitySecondaryApp extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SecondaryAppEventsKtKt.fireSecondaryAppOpened(this, null);
        finish();
    }
}
