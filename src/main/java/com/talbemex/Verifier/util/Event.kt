/*
 * Holds one value with a handled flag. The first getContentIfNotHandled returns the value and
 * later calls return null; peekContent always returns it without touching the flag.
 */
package com.talbemex.Verifier.util

// Wraps content that should be consumed only once
open class Event<out T>(private val content: T) {

    private var _hasBeenHandled: Boolean = false

    val hasBeenHandled: Boolean
        get() {
            return _hasBeenHandled
        }

    /**
     * When the content itself is null, even the first call returns null.
     */
    fun getContentIfNotHandled(): T? {
        if (_hasBeenHandled) {
            return null
        }

        _hasBeenHandled = true
        return content
    }

    fun peekContent(): T = content

}
