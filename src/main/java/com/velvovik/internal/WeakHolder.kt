package com.velvovik.internal

import java.lang.ref.WeakReference

/**
 * Holds a replaceable weak reference to any object; readers cast what they get.
 */
class WeakHolder(initial: WeakReference<*>?) {

    /** The current reference, or null when nothing is held. */
    @Volatile
    var reference: WeakReference<*>? = initial
}
