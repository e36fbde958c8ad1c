/*
 * RecyclerView adapter for a mixed list of models that sends each item to the binder registered
 * for its exact runtime class. Binders are indexed twice at construction: by model class to pick a
 * view type, and by view type (a layout resource id) to inflate, create, bind and recycle holders.
 * setData replaces the whole list and redraws every row.
 */
package com.talbemex.Verifier.detailcommon

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

class DetailItemAdapter(
    vararg binders: DetailItemViewBinder<*, *>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var data: List<Any> = listOf()
    fun setData(value: List<Any>) {
            data = value
            notifyDataSetChanged()
        }
    val table: Map<Class<*>, DetailItemViewBinder<Any, in RecyclerView.ViewHolder>>
    val viewTypeToBinders: Map<Int, DetailItemViewBinder<Any, in RecyclerView.ViewHolder>>
    init {
        // Binders that share a model class or a layout id overwrite earlier ones, so the last one
        // wins; the cast is unchecked.
        table = binders.associateBy { it.getModel() } as Map<Class<*>, DetailItemViewBinder<Any, in RecyclerView.ViewHolder>>
        viewTypeToBinders = table.entries.associate { it.value.getItemType() to it.value }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val root = inflater.inflate(viewType, parent, false)
        val binder = viewTypeToBinders[viewType] ?: throw IllegalArgumentException(
                "Can't find binder for " +
                        parent.context.resources.getResourceEntryName(viewType))
        return binder.createViewHolder(root)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val binder = viewTypeToBinders[getItemViewType(position)]
        binder?.bindViewHolder(data[position], holder)
    }

    override fun getItemViewType(position: Int): Int {
        // The lookup uses the exact class, so an instance of a subclass of a registered model
        // throws here.
        return table[data[position]::class.java]?.getItemType()
                ?: throw IllegalArgumentException("Don't know how to use this class: ${data[position]::class.java}")
    }

    override fun getItemCount(): Int = data.size

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        viewTypeToBinders.getValue(holder.itemViewType).onViewRecycled(holder)
        super.onViewRecycled(holder)
    }
}
