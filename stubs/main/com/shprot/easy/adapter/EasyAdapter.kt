// Stand-in for the EasyAdapter library, which no registry serves: a RecyclerView adapter of
// itemCount rows, each inflated from one layout and handed to the binder.
package com.shprot.easy.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

class EasyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

open class EasyAdapter(
    private val itemLayoutRes: Int,
    private val itemCount: Int,
    private val binder: (EasyViewHolder) -> Unit
) : RecyclerView.Adapter<EasyViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        EasyViewHolder(LayoutInflater.from(parent.context).inflate(itemLayoutRes, parent, false))

    override fun onBindViewHolder(holder: EasyViewHolder, position: Int) = binder(holder)

    override fun getItemCount() = itemCount
}
