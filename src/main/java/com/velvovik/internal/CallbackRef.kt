package com.velvovik.internal

import java.lang.ref.WeakReference

/**
 * A replaceable weak reference to a callback, so the holder never keeps the callback alive.
 */
class CallbackRef<T>(initial: WeakReference<out T>?) {

    /** The current reference, or null when no callback is set. */
    @Volatile
    var ref: WeakReference<out T>? = initial

    /** Same as [ref]. */
    var value: WeakReference<out T>?
        get() = ref
        set(value) {
            // All three properties read and write the one volatile field, so they never disagree.
            ref = value
        }

    /** Same as [ref]. */
    var reference: WeakReference<out T>?
        get() = ref
        set(value) {
            ref = value
        }
}

/**
 * An untyped [CallbackRef] for callers that cast what they read back.
 */
fun CallbackRef(initial: Nothing?): CallbackRef<Any?> = CallbackRef<Any?>(initial)
