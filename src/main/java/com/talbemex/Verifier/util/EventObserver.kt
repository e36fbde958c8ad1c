/*
 * Observer that passes an Event's content to the callback only on first delivery; null events,
 * handled events and null content are skipped.
 */
package com.talbemex.Verifier.util

import androidx.lifecycle.Observer

class EventObserver<T>(private val onEventUnhandledContent: (T) -> Unit) : Observer<Event<out T>> {

    override fun onChanged(event: Event<out T>?) {
        event?.getContentIfNotHandled()?.let { contentIfNotHandled ->
            onEventUnhandledContent(contentIfNotHandled)
        }
    }
}
