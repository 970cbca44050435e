package yads;

import android.content.Context;
import android.net.http.SslError;

/**
 * Proceeds only when the certificate is not yet valid, which a device clock set behind gives;
 * every other SSL error stops the load.
 */
public class DefaultSslPolicy implements SslPolicy {
    public boolean shouldProceed(Context context, SslError error) {
        // Only the primary error is checked, and a null error also stops the load.
        return error != null && error.getPrimaryError() == SslError.SSL_NOTYETVALID;
    }
}
