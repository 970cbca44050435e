/*
 * Holds a single consent state value, fixed at construction.
 */
package com.velvovik.internal.consent;

public final class ConsentHolder {

    public final ConsentState state;

    public ConsentHolder(ConsentState _state) {
        state = _state;
    }
}
