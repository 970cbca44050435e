/*
 * Feeds AdWebViewClient page, error, URL and SSL events and checks, through the heard list, which
 * of them reach the WebViewListener and in what order. The Handler subclass only records whether
 * the client proceeds or cancels, and error builds an SslError of a chosen kind for the test URL.
 */
package yads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdWebViewClientTest {
    /**
     * JUnit makes a new instance per test method, so each test starts with an empty list.
     */
    private final List<String> heard = new ArrayList<>();
    private final WebViewListener listener = new WebViewListener() {
        @Override
        public void onPageLoaded() {
            heard.add("loaded");
        }

        @Override
        public void onPageError(int errorCode) {
            heard.add("error " + errorCode);
        }

        @Override
        public void onUrlOverride(Context context, String url) {
            heard.add("url " + url);
        }
    };

    private static final class Handler extends SslErrorHandler {
        String decision;

        @Override
        public void proceed() {
            decision = "proceed";
        }

        @Override
        public void cancel() {
            decision = "cancel";
        }
    }

    private static SslError error(int kind) {
        // The certificate fields only fill the constructor; the tests vary nothing but the error
        // kind.
        SslCertificate certificate = new SslCertificate("a", "b", new Date(), new Date());
        return new SslError(kind, certificate, "https://ads.test/");
    }

    @Test
    public void passesPageEventsToTheListener() {
        WebView view = new WebView(RuntimeEnvironment.getApplication());
        AdWebViewClient client = new AdWebViewClient(listener);
        client.onPageFinished(view, "https://ads.test/");
        client.onReceivedError(view, -2, "lookup", "https://ads.test/");
        // True means the client handles the click URL itself instead of the WebView loading it,
        // and the listener hears the URL.
        assertTrue(client.shouldOverrideUrlLoading(view, "https://ads.test/click"));
        assertEquals(List.of("loaded", "error -2", "url https://ads.test/click"), heard);
    }

    @Test
    public void sslErrorProceedsOrReportsThroughThePolicy() {
        WebView view = new WebView(RuntimeEnvironment.getApplication());
        AdWebViewClient client = new AdWebViewClient(listener);
        Handler clock = new Handler();
        // A not-yet-valid certificate is let through with no listener event, as the empty list
        // below shows.
        client.onReceivedSslError(view, clock, error(SslError.SSL_NOTYETVALID));
        assertEquals("proceed", clock.decision);
        assertTrue(heard.isEmpty());

        Handler untrusted = new Handler();
        // An untrusted certificate is cancelled and reported to the listener as error -11.
        client.onReceivedSslError(view, untrusted, error(SslError.SSL_UNTRUSTED));
        assertEquals("cancel", untrusted.decision);
        assertEquals(List.of("error -11"), heard);
    }
}
