package net.ixletro.android.taskerm;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

/**
 * A web page; its URL may hold variables. Loading a URL works at any time and shows once there is
 * a view; going back, forward, reloading and stopping need the view.
 */
public class WebElement extends SceneElement {
    public enum Control { LoadURL, Back, Forward, Reload, Stop }

    private String url;
    private String loadedUrl;

    public WebElement(ElementType type, ActionBundle b) {
        super(type, b);
        url = b.getString("url");
    }

    @Override
    public ActionBundle toBundle(int flags) {
        ActionBundle b = super.toBundle(flags);
        b.putString("url", url);
        return b;
    }

    @Override
    public boolean usesWebView() {
        return true;
    }

    @Override
    protected View makeView(Context context) {
        loadedUrl = null;
        return new MyWebView(context);
    }

    /**
     * False for an empty URL, or without a view, when going back or forward isn't possible.
     */
    public boolean control(Control control, String param) {
        if (control == Control.LoadURL) {
            if (param == null || param.isEmpty())
                return false;
            url = param;
            return true;
        }
        WebView web = (WebView) view;
        if (web == null)
            return false;
        switch (control) {
            case Back:
                if (!web.canGoBack())
                    return false;
                web.goBack();
                break;
            case Forward:
                if (!web.canGoForward())
                    return false;
                web.goForward();
                break;
            case Reload:
                web.reload();
                break;
            default:
                web.stopLoading();
        }
        return true;
    }

    // a page is loaded again only when the URL changed
    @Override
    public void updateView(Context context, Bundle vars) {
        super.updateView(context, vars);
        String shown = expand(context, url, vars);
        if (view != null && shown != null && !shown.equals(loadedUrl)) {
            loadedUrl = shown;
            ((WebView) view).loadUrl(shown);
        }
    }

    @Override
    public void releaseResources() {
        if (view != null)
            ((WebView) view).stopLoading();
    }

    @Override
    public String getValue(Context context) {
        return loadedUrl == null ? url : loadedUrl;
    }
}
