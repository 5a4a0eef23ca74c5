/*
 * Sends a local broadcast that carries no extras; being a (Context) -> Unit object, it can be
 * passed wherever such a callback is taken.
 */
package com.torratix.ecr.screenWarehouse.products.productDialog

import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager

/**
 * Notifies local receivers that warehouse data changed once the dialog closes.
 */
internal object SendWarehouseUpdatedBroadcast : (Context) -> Unit {
    override fun invoke(fragmentContext: Context) {
        val intent = Intent()
        // Receivers must match both this action and this category to get the broadcast.
        intent.action = "com.torratix.ecr.WAREHOUSE_UPDATED"
        intent.addCategory("com.torratix.ecr.CATEGORY_WAREHOUSE")
        // Only receivers registered through LocalBroadcastManager in this process get it, and they
        // get it later on the main thread, not inside this call.
        LocalBroadcastManager.getInstance(fragmentContext).sendBroadcast(intent)
    }
}
