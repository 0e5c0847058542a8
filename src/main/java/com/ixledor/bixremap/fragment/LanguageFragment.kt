/*
 * Builds a list of selectable languages and applies the chosen one when the update button is
 * tapped. Labels and locale values come from two string arrays that are paired by index. The row
 * whose value equals the stored language starts out checked. The adapter reports taps through
 * onItemClick, which moves the single checked flag to the tapped row and records its value in
 * localeValue. The update button applies localeValue and restarts the app. Because onResume seeds
 * localeValue with the stored language, pressing update without picking a row reapplies the
 * current language.
 */
package com.ixledor.bixremap.fragment

import android.os.Bundle
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearLayoutManager
import com.ixledor.bixremap.R
import com.ixledor.bixremap.adapter.LanguageAdapter
import com.ixledor.bixremap.base.BaseFragment
import com.ixledor.bixremap.model.LanguageModel
import com.ixledor.bixremap.util.Util
import kotlinx.android.synthetic.main.fragment_language.view.*

class LanguageFragment : BaseFragment() {

    private var adapter: LanguageAdapter?    = null
    private val list = ArrayList<LanguageModel>()
    // Written by onResume and onItemClick and read by the update button, so it holds the last row
    // picked or else the stored language.
    private var localeValue: String? = null

    override fun getLayout(): Int = R.layout.fragment_language

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)


        val labelLanguage: Array<String> = resources.getStringArray(R.array.label_language_list)
        val valueLanguage: Array<String> = resources.getStringArray(R.array.value_language_list)

        // The value array is read with the label array's indices, so it must have at least as many
        // entries as the label array.
        for (i in labelLanguage.indices) {
            val label = labelLanguage[i]
            val value = valueLanguage[i]
            val check = Util.getLanguage(context) == valueLanguage[i]
            list.add(LanguageModel(label, value, check))
        }

        adapter = LanguageAdapter(this, list)
        view.recyclerView.layoutManager = LinearLayoutManager(context)
        view.recyclerView.itemAnimator = DefaultItemAnimator()
        view.recyclerView.adapter = adapter


        view.update.setOnClickListener {
            Util.setLocale(context, localeValue!!)
            appManager!!.restartApp()
        }
    }

    fun onItemClick(position: Int) {

        // Clearing every row first keeps at most one row checked.
        clearCheckedList()
        list[position].isSelect = true

        if (adapter != null) {
            adapter!!.notifyDataSetChanged()
        }

        // This is only recorded here; nothing is applied until the update button is pressed.
        localeValue = list[position].value
    }

    private fun clearCheckedList() {
        for (language in list) {
            language.isSelect = false
        }
    }

    override fun onResume() {
        super.onResume()
        localeValue = Util.getLanguage(context)
        appManager!!.showBackButton(true)
        appManager!!.updateTitle(getString(R.string.language))
    }

    override fun onDestroy() {
        super.onDestroy()
        if (!list.isEmpty()) {
            list.clear()
        }
    }
}
