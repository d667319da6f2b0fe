package com.fenvolia.taskerm.util;

import android.app.Application;

public class TaskerApp extends Application {
}
