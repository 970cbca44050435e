package com.velvovik.internal

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Writes JSON text straight into [builder], one name or value at a time.
 *
 * Scopes are the ints 1 empty array, 2 non-empty array, 3 empty object, 4 a name waiting for its
 * value, 5 non-empty object: `open(3, "{")` starts an object and `close("}", 3, 5)` ends it,
 * `open(1, "[")` starts an array and `close("]", 1, 2)` ends it.
 */
class JsonWriter {

    /** The text written so far; complete JSON once every open scope is closed. */
    @JvmField
    val builder = StringBuilder()

    /** Same as [builder]. */
    val buffer: StringBuilder
        get() = builder

    /**
     * The open scopes, innermost last; empty before the root opens and again after it closes.
     */
    private val stack = ArrayList<Int>()

    /**
     * Starts a scope: writes [openBracket] as the next value and enters the [empty] scope.
     */
    @Throws(JSONException::class)
    fun open(empty: Int, openBracket: String): JsonWriter {
        // An empty stack with text already written means the root is closed, so a second root is
        // refused.
        if (stack.isEmpty() && builder.isNotEmpty()) {
            throw JSONException("Nesting problem: multiple top-level roots")
        }
        // The new array or object counts as a value of its parent, which may need a comma or colon
        // first.
        beforeValue()
        // Pushed after beforeValue so that the parent scope, not the new one, is updated.
        stack.add(empty)
        builder.append(openBracket)
        return this
    }

    /**
     * Ends the current scope, which must be [empty] or [nonempty], by writing [closeBracket].
     */
    @Throws(JSONException::class)
    fun close(closeBracket: String, empty: Int, nonempty: Int): JsonWriter {
        val context = peek()
        // Either state can close: [empty] gives {} or [], [nonempty] comes after members.
        if (context != nonempty && context != empty) {
            throw JSONException("Nesting problem")
        }
        stack.removeAt(stack.size - 1)
        builder.append(closeBracket)
        return this
    }

    /** Same as [open]. */
    fun beginBlock(empty: Int, openBracket: String): JsonWriter = open(empty, openBracket)

    /** Same as [open]. */
    fun openBlock(empty: Int, openBracket: String): JsonWriter = open(empty, openBracket)

    /** Same as [close]. */
    fun endBlock(closeBracket: String, empty: Int, nonempty: Int): JsonWriter =
        close(closeBracket, empty, nonempty)

    /** Same as [close]. */
    fun closeBlock(closeBracket: String, empty: Int, nonempty: Int): JsonWriter =
        close(closeBracket, empty, nonempty)

    /**
     * Writes the [name] of the next member of the current object.
     */
    @Throws(JSONException::class)
    fun name(name: String): JsonWriter {
        val context = peek()
        // A comma goes only between members, never before the first.
        if (context == NONEMPTY_OBJECT) {
            builder.append(',')
        } else if (context != EMPTY_OBJECT) {
            // A name in an array, or a second name right after a name (DANGLING_KEY), is refused.
            throw JSONException("Nesting problem")
        }
        // The object now waits for this name's value; beforeValue writes the colon.
        replaceTop(DANGLING_KEY)
        string(name)
        return this
    }

    /** Same as [name]. */
    fun key(name: String): JsonWriter = name(name)

    /**
     * Writes [value] as the next array element or as the value of the last name: null, booleans,
     * numbers, JSONObject and JSONArray as themselves, anything else as a string.
     */
    @Throws(JSONException::class)
    fun value(value: Any?): JsonWriter {
        // A value needs an open array or object; a bare top-level value is refused.
        if (stack.isEmpty()) {
            throw JSONException("Nesting problem")
        }
        beforeValue()
        when (value) {
            // Both Kotlin null and JSONObject.NULL write a bare null.
            null -> builder.append("null")
            JSONObject.NULL -> builder.append("null")
            is Boolean -> builder.append(value)
            is Number -> builder.append(JSONObject.numberToString(value))
            is JSONObject, is JSONArray -> builder.append(value.toString())
            else -> string(value.toString())
        }
        return this
    }

    /** Same as [value]. */
    fun intValue(value: Int): JsonWriter = value(value)

    /** Same as [value]. */
    fun stringValue(value: String?): JsonWriter = value(value)

    override fun toString(): String = builder.toString()

    private fun peek(): Int {
        if (stack.isEmpty()) throw JSONException("Nesting problem")
        return stack[stack.size - 1]
    }

    private fun replaceTop(scope: Int) {
        stack[stack.size - 1] = scope
    }

    private fun beforeValue() {
        // The root scope has no parent to update.
        if (stack.isEmpty()) return
        // In an object with no pending name this throws, since an object value needs a name first.
        when (peek()) {
            EMPTY_ARRAY -> replaceTop(NONEMPTY_ARRAY)
            NONEMPTY_ARRAY -> builder.append(',')
            DANGLING_KEY -> {
                builder.append(':')
                replaceTop(NONEMPTY_OBJECT)
            }
            else -> throw JSONException("Nesting problem")
        }
    }

    /**
     * Escapes quotes, backslashes and control characters so the text stays one valid JSON string.
     */
    private fun string(value: String) {
        builder.append('"')
        for (c in value) {
            when (c) {
                '"', '\\' -> builder.append('\\').append(c)
                '\t' -> builder.append("\\t")
                '\b' -> builder.append("\\b")
                '\n' -> builder.append("\\n")
                '\r' -> builder.append("\\r")
                '\u000C' -> builder.append("\\f")
                else -> if (c.code <= 0x1F || c == '\u2028' || c == '\u2029') {
                    builder.append(String.format("\\u%04x", c.code))
                } else {
                    builder.append(c)
                }
            }
        }
        builder.append('"')
    }

    private companion object {
        const val EMPTY_ARRAY = 1
        const val NONEMPTY_ARRAY = 2
        const val EMPTY_OBJECT = 3
        const val DANGLING_KEY = 4
        const val NONEMPTY_OBJECT = 5
    }
}
