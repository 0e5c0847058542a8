package com.android.billingclient.api

import android.app.Activity

/**
 * Stand-in for Google Play Billing, which no registry here serves. It reaches no store and
 * answers every purchase unpaid; only test code sets [paid].
 */
class BillingClient(private val activity: Activity) {

    fun purchase(sku: String, onResult: (paid: Boolean) -> Unit) {
        activity.runOnUiThread { onResult(paid) }
    }

    companion object {
        var paid = false
    }
}
