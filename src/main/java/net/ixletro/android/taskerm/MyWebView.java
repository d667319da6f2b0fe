package net.ixletro.android.taskerm;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

// a web element's view: links open in it, not in a browser
public class MyWebView extends WebView {
    private static final String TAG = "MyWebView";

    public MyWebView(Context context) {
        super(context);
        setWebViewClient(new WebViewClient());
    }

    /**
     * Called when the first web element appears or the last one goes: cookies the pages set are
     * written out, so they outlive the scenes.
     */
    public static void onWebUsageChanged(Context context, String reason) {
        Log.debug(TAG, "web usage changed: " + reason);
        CookieManager.getInstance().flush();
    }
}
