package com.ixledor.bixremap.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.ixledor.bixremap.R
import com.ixledor.bixremap.fragment.ActionFragment
import com.ixledor.bixremap.model.ActionModel
import com.ixledor.bixremap.util.Util

/**
 * A tap stores the row's index under the preferences key [from], ticks only that row and goes back.
 */
class ActionAdapter(
    private val fragment: ActionFragment,
    private val list: ArrayList<ActionModel>,
    private val from: String
) : RecyclerView.Adapter<ActionAdapter.RowHolder>() {

    /**
     * A row of item_row: a name and a tick; the app and language lists use it too.
     */
    class RowHolder(parent: ViewGroup) :
        RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_row, parent, false)) {
        private val name: TextView = itemView.findViewById(R.id.name)
        private val tick: ImageView = itemView.findViewById(R.id.tick)

        fun bind(label: String?, selected: Boolean, onClick: (Int) -> Unit) {
            name.text = label
            tick.visibility = if (selected) View.VISIBLE else View.INVISIBLE
            itemView.setOnClickListener { onClick(adapterPosition) }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = RowHolder(parent)

    override fun getItemCount() = list.size

    override fun onBindViewHolder(holder: RowHolder, position: Int) {
        holder.bind(list[position].name, list[position].selected) { index ->
            Util.setInt(fragment.context, from, index)
            for ((i, action) in list.withIndex()) {
                action.selected = i == index
            }
            notifyDataSetChanged()
            fragment.activity!!.onBackPressed()
        }
    }
}
