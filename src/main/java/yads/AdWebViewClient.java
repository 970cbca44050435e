/*
 * Passes WebView page events on to a WebViewListener. A finished load reports success, and load
 * and SSL failures report an error code. Every link navigation is handed to the listener instead
 * of loading in the view. An SslPolicy decides whether a certificate error is let through.
 */
package yads;

import android.content.Context;
import android.net.http.SslError;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class AdWebViewClient extends WebViewClient {
    public final SslPolicy sslPolicy;
    public final WebViewListener listener;

    public AdWebViewClient(WebViewListener listener) {
        // Without an explicit policy, the default from SslPolicyFactory is used.
        this(listener, SslPolicyFactory.getDefault());
    }
    public AdWebViewClient(WebViewListener listener, SslPolicy sslPolicy) {
        this.listener = listener;
        this.sslPolicy = sslPolicy;
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        this.listener.onPageLoaded();
    }

    @Override
    public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        this.listener.onPageError(errorCode);
    }

    @Override
    public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        this.listener.onPageError(error.getErrorCode());
    }

    @Override
    public final void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        Context context = view.getContext();
        // The cast requires the policy to be a DefaultSslPolicy; any other SslPolicy makes this
        // throw ClassCastException.
        if (((DefaultSslPolicy) this.sslPolicy).shouldProceed(context, error)) {
            handler.proceed();
        } else {
            this.listener.onPageError(ERROR_FAILED_SSL_HANDSHAKE);
            // The listener is told of the handshake failure first; the base WebViewClient handler
            // then cancels the load.
            super.onReceivedSslError(view, handler, error);
        }
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
        this.listener.onUrlOverride(view.getContext(), url);
        // Returning true stops the WebView from loading the URL itself.
        return true;
    }

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        // Returning true tells the system the lost renderer was handled, so the app process is not
        // killed; the listener is not notified.
        return true;
    }
}
