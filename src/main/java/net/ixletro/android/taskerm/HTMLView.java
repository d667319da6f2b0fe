/*
 * Opens a help page from the app's assets in a WebView activity: showPage and showHelp put the
 * page path and title resource into the intent, and onCreate reads them back to set the title and
 * load the page.
 */
package net.ixletro.android.taskerm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows a help page from the app's assets, e.g. "index.html" or "help/list_item_edit.html".
 */
public class HTMLView extends MyActivity {
    public enum Mode { Inform }

    public static void showPage(Activity activity, String page) {
        showHelp(activity, page, -1, Mode.Inform);
    }

    // titleRes -1 keeps the app's name as the title
    public static void showHelp(Activity activity, String page, int titleRes, Mode mode) {
        activity.startActivity(new Intent(activity, HTMLView.class)
                .putExtra("page", page)
                .putExtra("title", titleRes));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // -1 is also the default when no title extra was passed, so the activity keeps its own
        // title.
        int titleRes = getIntent().getIntExtra("title", -1);
        if (titleRes != -1)
            setTitle(titleRes);
        WebView view = new WebView(this);
        setContentView(view);
        view.loadUrl("file:///android_asset/" + getIntent().getStringExtra("page"));
    }
}
