package com.velvovik.sdk.base

/**
 * A list of listeners: [root] is the first [Node], each node links the [Node.next] one. [add]
 * takes any object, so it also works through a `CASEvent<*>` (the manager's load event).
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
        // Only writers lock. Readers walk root and next through the volatile fields without a
        // lock.
        synchronized(this) {
            var node = root ?: run {
                root = Node(item)
                return
            }
            // Compared with equals, so a listener equal to one already present is not added again.
            while (node.value != item) {
                node = node.next ?: run {
                    node.next = Node(item)
                    return
                }
            }
        }
    }
}
