/*
 * Fans out each PKI action string, first to registered listeners in registration order. It then
 * sends a local broadcast whose Intent carries CATEGORY_ECR_PKI and the action itself, so
 * receivers must filter on both.
 */
package com.torratix.ecrmodel.ecrPki

import android.content.Context
import android.content.Intent

import androidx.localbroadcastmanager.content.LocalBroadcastManager

class EcrPkiController(val applicationContext: Context) : PkiController() {

    object Broadcasts {
        const val CATEGORY_ECR_PKI = "com.torratix.ecrmodel.category.ECRPKI"
    }

    private val onActionListeners: MutableList<OnActionListener> = mutableListOf()

    interface OnActionListener {
        fun onAction(action: String)
    }

    override fun onAction(action: String) {

        onActionListeners.forEach {
            it.onAction(action)
        }

        val broadcastManager = LocalBroadcastManager.getInstance(applicationContext)
        val broadcastIntent = Intent().apply {
            addCategory(Broadcasts.CATEGORY_ECR_PKI)
            setAction(action)
        }
        broadcastManager.sendBroadcast(broadcastIntent)
    }

    /**
     * Duplicates are allowed, so a listener added twice is notified twice; unregistering removes
     * one occurrence.
     */
    fun registerOnActionListener(listener: OnActionListener) {
        onActionListeners.add(listener)
    }

    fun unregisterOnActionlListener(listener: OnActionListener) {
        onActionListeners.remove(listener)
    }
}
