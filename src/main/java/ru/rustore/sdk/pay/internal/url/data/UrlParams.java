/*
 * Wraps a map of URL parameters; the constructor keeps the caller's map reference without copying
 * it and exposes it typed as Map<String, Object>.
 */
package ru.rustore.sdk.pay.internal.url.data;

import java.util.Map;

public final class UrlParams {
    public final Map<String, Object> params;

    public UrlParams(Map<String, ? extends Object> map) {
        this.params = (Map<String, Object>) map;
    }
}
