package yads;

/**
 * Decides what a WebView does with an SSL error.
 */
public interface SslPolicy {
}
