package net.ixletro.android.taskerm;

import android.content.Intent;
import android.net.Uri;

public class TaskerIntent {
    private static final String PACKAGE = "net.ixletro.android.taskerm";

    /** The app's store page: in the store app when direct, else on the web. */
    public static Intent marketIntent(boolean direct) {
        String uri = (direct ? "market://details?id=" : "https://play.google.com/store/apps/details?id=") + PACKAGE;
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }
}
