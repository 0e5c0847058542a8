/*
 * Binds each installed app to the shared item_row holder and ticks the rows whose isExisted is
 * set. Taps go to AppFragment.onItemClick with the row's adapter position. The adapter keeps no
 * state beyond the fragment's list.
 */
package com.ixledor.bixremap.adapter

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.ixledor.bixremap.adapter.ActionAdapter.RowHolder
import com.ixledor.bixremap.fragment.AppFragment
import com.ixledor.bixremap.model.AppModel

class AppAdapter(private val fragment: AppFragment, private val list: ArrayList<AppModel>) :
    RecyclerView.Adapter<RowHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = RowHolder(parent)

    override fun getItemCount() = list.size

    override fun onBindViewHolder(holder: RowHolder, position: Int) {
        holder.bind(list[position].name, list[position].isExisted, fragment::onItemClick)
    }
}
