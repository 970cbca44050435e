package com.velvovik.internal.consent;

/**
 * The consent state of the user, as a ConsentHolder keeps it.
 */
public interface ConsentState {
}
