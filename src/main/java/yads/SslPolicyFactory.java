package yads;

/**
 * Gives the SSL policy that AdWebViewClient uses when none is handed in.
 */
public final class SslPolicyFactory {
    /**
     * No instances; getDefault is the only way in.
     */
    private SslPolicyFactory() {
    }

    public static SslPolicy getDefault() {
        // A new instance on every call; DefaultSslPolicy keeps no state.
        return new DefaultSslPolicy();
    }
}
