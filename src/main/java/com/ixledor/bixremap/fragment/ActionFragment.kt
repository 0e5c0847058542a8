/*
 * Lists the listActions string array as selectable actions. It marks the row whose index Util has
 * saved under the key read from the parent fragment's FRAGMENT_DATA argument in onCreate. That key
 * is also passed to ActionAdapter, so this fragment only works as a child of a fragment that has
 * that argument.
 */
package com.ixledor.bixremap.fragment

import android.os.Bundle
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import com.ixledor.bixremap.R
import com.ixledor.bixremap.adapter.ActionAdapter
import com.ixledor.bixremap.base.BaseFragment
import com.ixledor.bixremap.model.ActionModel
import com.ixledor.bixremap.util.Util

class ActionFragment : BaseFragment() {

    private var mAdapter: ActionAdapter? = null
    var from: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        from = parentFragment.arguments!!.getString("FRAGMENT_DATA")
    }

    private fun getDefault(from: String): Int {
        // Every branch gives 0, so the first array entry is selected when nothing has been saved
        // for the key.
        return when (from) {
            "ACTION" -> 0
            "ACTION_LOCK" -> 0
            else -> 0
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val listItem = ArrayList<ActionModel>()
        val listArray: Array<String> = resources.getStringArray(R.array.listActions)
        // AppFragment stores 100 under this key when an app is picked. In that case no row is
        // marked unless the array has more than 100 entries.
        val selected = Util.getInt(context, from, getDefault(from))
        for ((index, value) in listArray.withIndex()) {
            val action = ActionModel(value, index == selected)
            listItem.add(action)
        }

        mAdapter = ActionAdapter(this, listItem, from)
        view.findViewById<RecyclerView>(R.id.recyclerView).layoutManager =
            LinearLayoutManager(context)
        view.findViewById<RecyclerView>(R.id.recyclerView).itemAnimator =
            DefaultItemAnimator()
        view.findViewById<RecyclerView>(R.id.recyclerView).adapter = mAdapter
    }

    override fun getLayout(): Int {
        return R.layout.fragment_action
    }
}
