package com.velvovik.sdk.base

/**
 * A list of listeners: [root] is the first [Node], each node links the [Node.next] one. Walkers
 * read `next` before calling a listener, so a listener may remove itself. [add] and [remove] take
 * any object, so they also work through a `CASEvent<*>` (the manager's load event).
 */
class CASEvent<T> {

    /**
     * One listener of the list.
     */
    class Node<T>(val value: T) {
        @Volatile
        var next: Node<T>? = null
    }

    /** The first listener, or null when the list is empty. */
    @Volatile
    var root: Node<T>? = null

    /**
     * Adds [listener] at the end unless it is already in the list.
     */
    fun add(listener: Any) {
        @Suppress("UNCHECKED_CAST")
        val item = listener as T
        synchronized(this) {
            var node = root ?: run {
                root = Node(item)
                return
            }
            while (node.value != item) {
                node = node.next ?: run {
                    node.next = Node(item)
                    return
                }
            }
        }
    }

    /**
     * Removes [listener] from the list; returns false when it was not there.
     */
    fun remove(listener: Any): Boolean {
        synchronized(this) {
            var prev: Node<T>? = null
            var node = root
            while (node != null) {
                if (node.value == listener) {
                    if (prev == null) root = node.next else prev.next = node.next
                    return true
                }
                prev = node
                node = node.next
            }
            return false
        }
    }
}
