package yads;

import android.content.Context;

/**
 * Hears the WebView events that AdWebViewClient passes on.
 */
public interface WebViewListener {
    void onPageLoaded();

    void onPageError(int errorCode);

    /**
     * The Context comes with each call, so a listener need not keep one.
     */
    void onUrlOverride(Context context, String url);
}
