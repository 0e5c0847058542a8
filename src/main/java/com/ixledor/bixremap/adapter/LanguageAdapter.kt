/*
 * Shows each language's label in the shared item_row holder and ticks the rows whose isSelect is
 * set. Taps go to LanguageFragment.onItemClick with the tapped row's adapter position. The adapter
 * only reads the fragment's list and keeps no choice of its own.
 */
package com.ixledor.bixremap.adapter

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.ixledor.bixremap.adapter.ActionAdapter.RowHolder
import com.ixledor.bixremap.fragment.LanguageFragment
import com.ixledor.bixremap.model.LanguageModel

class LanguageAdapter(private val fragment: LanguageFragment, private val list: ArrayList<LanguageModel>) :
    RecyclerView.Adapter<RowHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = RowHolder(parent)

    override fun getItemCount() = list.size

    override fun onBindViewHolder(holder: RowHolder, position: Int) {
        holder.bind(list[position].label, list[position].isSelect, fragment::onItemClick)
    }
}
