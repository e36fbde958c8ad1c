/*
 * Each delete call copies the given ids into a new array, wraps it in an Event and sets it on
 * LiveData, so observers sharing this ViewModel receive them.
 */
package com.talbemex.Verifier.history

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.talbemex.Verifier.util.Event

class DeleteSharedViewModel : ViewModel() {
    private val _deletedIds = MutableLiveData<Event<Array<out String>>>()

    val deletedIds: LiveData<Event<Array<out String>>>
        get() = _deletedIds

    fun delete(vararg id: String) {
        _deletedIds.value = Event(arrayOf(*id))
    }
}
