/*
 * Lists launcher apps so one can be chosen for the setting named by the parent fragment's
 * FRAGMENT_DATA argument. The adapter is built once in onCreate over the same list instance this
 * fragment fills, so doGetListApps only adds to that list and notifies. getListApp runs on an IO
 * thread, and onItemClick saves the chosen app under keys derived from the setting key and goes
 * back.
 */
package com.ixledor.bixremap.fragment

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ProgressBar
import com.ixledor.bixremap.R
import com.ixledor.bixremap.adapter.AppAdapter
import com.ixledor.bixremap.base.BaseFragment
import com.ixledor.bixremap.model.AppModel
import com.ixledor.bixremap.util.Util
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.text.Collator
import java.util.Collections
import java.util.Comparator

class AppFragment : BaseFragment() {
    private var adapter: AppAdapter? = null
    var from: String = ""
    private val disposables = CompositeDisposable()
    /**
     * This list is shared with AppAdapter, so it is changed only on the main thread and each
     * change is followed by a notify call.
     */
    private var list: ArrayList<AppModel>? = arrayListOf()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        from =
            parentFragment.arguments!!.getString("FRAGMENT_DATA")
        adapter = AppAdapter(this, list!!)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        this.view.findViewById<RecyclerView>(R.id.recyclerView).layoutManager =
            LinearLayoutManager(context)
        this.view.findViewById<RecyclerView>(R.id.recyclerView).itemAnimator =
            DefaultItemAnimator()
        this.view.findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        doGetListApps()
    }

    private fun doGetListApps() {
        view.findViewById<ProgressBar>(R.id.progressBar)!!.visibility = View.VISIBLE
        // The app list is built on an IO thread; the subscriber adds it to the shared list on the
        // main thread and refreshes the adapter.
        disposables.add(Observable.fromCallable { getListApp() }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                list!!.addAll(it!!)
                adapter?.notifyDataSetChanged()
                view.findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
            }, {
                Util.log(it.message.toString())
            })
        )
    }


    /**
     * Orders apps by label with a Collator for the default locale, so the order follows locale
     * rules rather than raw character codes.
     */
    private class AlphaComparator : Comparator<AppModel> {
        private val collator: Collator = Collator.getInstance()

        override fun compare(a: AppModel?, b: AppModel?): Int {
            return collator.compare(a!!.name, b!!.name)
        }
    }

    /**
     * Returns null if any step throws. RxJava 2 does not emit null, so that case reaches the error
     * handler in doGetListApps, where it is only logged.
     */
    private fun getListApp(): ArrayList<AppModel>? {
        return try {
            val list = ArrayList<AppModel>()
            val packageManager = context!!.packageManager
            val intent = Intent(Intent.ACTION_MAIN, null)
            intent.addCategory(Intent.CATEGORY_LAUNCHER)
            val availableActivities =
                packageManager.queryIntentActivities(intent, PackageManager.GET_META_DATA)
            for (ri in availableActivities) {
                val label = ri.activityInfo.loadLabel(packageManager).toString()
                val packageName = ri.activityInfo.packageName
                if (packageName == context!!.packageName) continue
                var existed = false
                val checkedPackage = Util.getData(context!!, from + "_APP", "")
                // A row is marked when its package matches the one saved under the setting key
                // plus _APP, for example ACTION_APP. A package with several launcher activities
                // gets one marked row for each of them.
                if(checkedPackage == packageName){
                    existed = true
                }
                list.add(AppModel(packageName, label, existed))
            }
            Collections.sort(list, AlphaComparator())
            list
        } catch (e: Exception) {
            null
        }
    }

    override fun onDestroy() {
        // Disposing the pending load keeps the subscriber from touching the list and views after
        // the fragment is destroyed.
        disposables.clear()
        list!!.clear()
        super.onDestroy()
    }

    fun onItemClick(position: Int) {
        // Clearing every flag before setting the chosen one leaves exactly one app marked. Storing
        // 100 under the setting key replaces the action index that ActionFragment reads, and the
        // package and label go to the _APP and _NAME keys.
        val model = list!![position]
        for (app in list!!) {
            app.isExisted = false
        }
        Util.setInt(context!!, from, 100)
        Util.setData(context!!, from + "_APP", model.packageId)
        Util.setData(context!!, from + "_NAME", model.name)
        model.isExisted = true
        adapter!!.notifyDataSetChanged()
        activity.onBackPressed()
    }

    override fun getLayout(): Int {
        return R.layout.fragment_app
    }
}
