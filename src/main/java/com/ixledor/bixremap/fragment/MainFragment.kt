/*
 * Main screen of the app. It navigates through appManager, opens feedback and the store, toggles
 * the stored "ENABLE" flag and picks the action used while locked. Each time the screen resumes,
 * onResume reloads its labels from preferences. If the service is not running, it forces "ENABLE"
 * to false so the switch matches reality. It may also send the user to the welcome screen when
 * permissions are needed. Choosing a lock action goes through askLockAction, a warning with a
 * "don't show again" box, until "NOT_SHOW_AGAIN" is saved; after that it opens showLockAction
 * directly.
 */
package com.ixledor.bixremap.fragment

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import com.ixledor.bixremap.R
import com.ixledor.bixremap.base.BaseFragment
import com.ixledor.bixremap.util.Util
import kotlinx.android.synthetic.main.fragment_main.view.*

class MainFragment : BaseFragment() {

    override fun getLayout(): Int = R.layout.fragment_main

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The action bar is shown at creation, before any view exists.
        appManager!!.showActionBar(true)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        this.view.action.setOnClickListener {
            appManager!!.showFragment("GESTURE_IMP_TAG", Util.getBundle("ACTION"))
        }

        this.view.actionLock.setOnClickListener {
            // "NOT_SHOW_AGAIN" defaults to false, so the first tap always shows the warning
            // dialog.
            if(!Util.getBoolean(context, "NOT_SHOW_AGAIN", false)) {
                askLockAction()
            }else{
                showLockAction()
            }

        }

        this.view.feedback.setOnClickListener {
            Util.sendEmail(context)
        }

        this.view.faq.setOnClickListener {
            appManager!!.showFragment("FAQ_TAG", null)
        }

        this.view.review.setOnClickListener {
            Util.viewMarket(context)
        }

        this.view.upgrade.setOnClickListener {
            if (Util.isPremium(context))
                appManager!!.showToast(getString(R.string.premium_version))
            else
                appManager!!.upgrade()
        }

        this.view.enable.setOnClickListener {

            // Flips the stored flag and updates the switch and label to match. Only turning the
            // service on sends the "ACTION_ENABLE" broadcast.
            val isEnable = Util.isEnable(context)

            if (isEnable) {
                Util.setBoolean(context, "ENABLE", false)
                this.view.switch_enable.isChecked = false
                this.view.enable_value.text = getString(R.string.service_closed)
            } else {
                Util.setBoolean(context, "ENABLE", true)
                this.view.switch_enable.isChecked = true
                this.view.enable_value.text = getString(R.string.service_running)
                Util.sendBroadcast(context, "ACTION_ENABLE")
            }
        }
    }

    fun askLockAction() {
        val builder = AlertDialog.Builder(context)
        val dialogView = LayoutInflater.from(context).inflate(R.layout.checkbox, null)
        val skip = dialogView.findViewById<CheckBox>(R.id.skip)

        builder.setView(dialogView)
        builder.setTitle(getString(R.string.attention))
        builder.setMessage(getString(R.string.fqa_xiaomi_answer))
        // The skip box is read only when OK is pressed. The warning always leads on to the picker.
        builder.setPositiveButton(getString(R.string.ok), DialogInterface.OnClickListener { dialog, _ ->
            if(skip.isChecked)
                Util.setBoolean(context, "NOT_SHOW_AGAIN", true)
            showLockAction()
            dialog.cancel()
        })
        builder.show()
    }

    fun showLockAction() {
        val builder = AlertDialog.Builder(context)
        val listLockActions = resources.getStringArray(R.array.listLockActions)
        // Declared before the builder so the item listener can dismiss the dialog. It is assigned
        // at create(), before show(), so it is set by the time a row can be tapped.
        var levelDialog: AlertDialog? = null

        builder.setTitle(getString(R.string.bixby_action_when_lock))
        // The stored lock action is preselected. Picking a row saves its index under
        // "ACTION_LOCK", updates the label at once and closes the dialog.
        builder.setSingleChoiceItems(listLockActions, Util.getActionLock(context)) { _, item ->
            Util.setInt(context!!, "ACTION_LOCK", item)
            view.actionLockValue.text = listLockActions[item]
            levelDialog!!.dismiss()
        }

        builder.setNegativeButton(getString(R.string.cancel)) { dialog, _ -> dialog.cancel() }
        levelDialog = builder.create()
        levelDialog!!.show()
    }

    override fun onResume() {
        super.onResume()
        appManager!!.updateTitle(getString(R.string.app_name))
        appManager!!.showBackButton(false)

        var enable = Util.isEnable(context)
        val isServiceRunning = Util.isServiceRunning(context)

        // The running state wins over the stored flag. For example, if "ENABLE" is true but the
        // service is stopped, false is written back and the switch shows off.
        if (!isServiceRunning) {
            Util.setBoolean(context, "ENABLE", false)
            enable = false
        }

        view.enable_value.text = if(enable) getString(R.string.service_running) else getString(R.string.service_closed)
        view.switch_enable.isChecked = enable


        // Index 0 pairs actionValue with the "ACTION" key and its default of 0.
        var views: MutableList<TextView>   = mutableListOf(view.actionValue, view.actionLockValue)
        var tags: MutableList<String>        = mutableListOf("ACTION")
        var def: MutableList<Int>           = mutableListOf(0)

        var position = Util.getInt(context!!, tags[0], def[0])
        // 100 marks a custom action whose label is stored under "<tag>_NAME"
        if(position == 100) {
            views[0].text = Util.getData(context!!, tags[0] + "_NAME", "")
        } else {
            // Any other stored value indexes listActions directly; the default of 0 shows the
            // array's first entry.
            views[0].text = resources.getStringArray(R.array.listActions)[position]
        }

        // Uses the same listLockActions array as the picker, so the label matches the stored
        // index.
        view.actionLockValue.text = resources.getStringArray(R.array.listLockActions)[Util.getActionLock(context)]



        // This check runs after the enable labels are refreshed, so the welcome screen opens over
        // an up-to-date main screen.
        if(appManager!!.needRequestPermission())
            appManager!!.showFragment("WELCOME_TAG_ROOT", null)

        if (Util.isPremium(context)) {
            view.upgrade_sum.text = getString(R.string.premium_version)
        } else {
            view.upgrade_sum.text = getString(R.string.upgrade_sum)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item!!.itemId) {
            R.id.uninstall -> {
                Util.uninstall(context)
            }
        }

        // After the uninstall item is handled, the item still passes on to the superclass.
        return super.onOptionsItemSelected(item)
    }
}
