/*
 * Tracks selected history ids and switches between plain item clicks and multi-select mode. Adding
 * a key with tracking on toggles it in the set and notifies every registered SelectionCallback,
 * while without tracking the key goes to itemClickCallback. Tracking starts with the first tracked
 * add and lasts until clear. The selection survives state saves through a Bundle.
 */
package com.talbemex.Verifier.history

import android.os.Bundle

class HistorySelector {
    /**
     * Whether adds toggle selection rather than report clicks.
     */
    private var isTracking = false
    var itemClickCallback: ItemClickCallback? = null
    private val idSet = mutableSetOf<String>()
    private val selectionCallbacks = mutableListOf<SelectionCallback>()

    fun add(key: String?, track: Boolean = false) {
        // Tracking, once enabled, is never turned off by a later add.
        isTracking = isTracking or track

        if (isTracking) {
            if (key != null) {
                if (idSet.contains(key)) {
                    idSet.remove(key)
                } else {
                    idSet.add(key)
                }
                notifyObservers(key)
            }
        } else {
            // Outside tracking, a missing callback or null key drops the click silently.
            val callback = itemClickCallback ?: return
            if (key == null) {
                return
            } else {
                callback.onItemClicked(key)
            }
        }
    }

    fun copySelection(copySet: MutableSet<String>): Boolean {
        return copySet.addAll(idSet)
    }

    /**
     * Keys are copied before clearing, so each observer notified afterwards sees isSelected false
     * for its key.
     */
    fun clear() {
        val keys = mutableSetOf<String>()
        copySelection(keys)

        idSet.clear()
        for (key in keys) {
            notifyObservers(key)
        }
        isTracking = false
    }

    fun isSelected(key: String?): Boolean {
        return idSet.contains(key)
    }

    fun hasSelections(): Boolean {
        return idSet.isNotEmpty()
    }

    /**
     * Returns the backing set itself, so it reflects later changes.
     */
    val selections: Set<String>
        get() = idSet

    fun addObserver(callback: SelectionCallback) {
        selectionCallbacks.add(callback)
    }

    /**
     * Nothing is written for an empty selection; the keys are stored as a HashSet because
     * putSerializable needs a Serializable value.
     */
    fun onSaveInstanceState(bundle: Bundle?) {
        if (idSet.isEmpty()) {
            return
        }

        val set = mutableSetOf<String>()
        copySelection(set)

        bundle?.putSerializable(getBundleKey(), HashSet<String>(set))
    }

    /**
     * Each restored key is re-added with tracking, which turns selection mode on and notifies
     * observers once per key.
     */
    fun onRestoreInstanceState(bundle: Bundle?) {
        val items = bundle?.getSerializable(getBundleKey()) as? HashSet<*>
        items?.filterIsInstance<String>()?.forEach {
            add(it, true)
        }
    }

    private fun notifyObservers(key: String) {
        for (callback in selectionCallbacks) {
            callback.onSelectionChanged(key)
        }
    }

    interface ItemClickCallback {
        fun onItemClicked(key: String)
    }

    interface SelectionCallback {
        /**
         * Called when an item is selected or deselected
         *
         * @param key - item id of the changed item
         */
        fun onSelectionChanged(key: String)
    }

    companion object {
        /**
         * @return string representing the key for the bundle on save
         */
        fun getBundleKey(): String {
            return "HistorySelector"
        }
    }
}
