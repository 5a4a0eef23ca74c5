/*
 * A client-side holder that starts and binds the chosen EcrPrintService subclass and keeps its
 * PrintServiceBinder once connected. The service class must be set before start. start both starts
 * the service (in the foreground on Android O and later) and binds to it, so the service can
 * outlive the binding. Whether it is connected depends only on whether a binder is held.
 */
package com.torratix.ecrmodel.print

import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.ServiceConnection
import android.os.Build
import android.os.IBinder
import android.util.Log

class EcrPrintServiceConnection(private val contextWrapper: ContextWrapper) : ServiceConnection {
    /**
     * Set only by onServiceConnected with a PrintServiceBinder, and cleared by
     * onServiceDisconnected.
     */
    var service: PrintServiceBinder? = null
        private set

    companion object {
        private val DEFAULT_SERVICE_CLASS = EcrPrintServiceImpl::class.java
    }

    private var serviceClass: Class<out EcrPrintService> = DEFAULT_SERVICE_CLASS

    fun setServiceClass(serviceClass: Class<out EcrPrintService>) {
        // Switching class is allowed only while no binder is held.
        if (this.isConnected()) {
            throw RuntimeException("Application is already bound to a service. In order to change service class, first unbind current service")
        }

        this.serviceClass = serviceClass
    }

    fun start() {
        // Until onServiceConnected arrives, isConnected is still false, so two quick calls both
        // start and bind.
        if (!this.isConnected()) {
            val intent = Intent(contextWrapper.baseContext, this.serviceClass)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                contextWrapper.baseContext.startForegroundService(intent)
            } else {
                contextWrapper.baseContext.startService(intent)
            }
            contextWrapper.baseContext.bindService(intent, this, Context.BIND_AUTO_CREATE)
        }
    }

    /**
     * Only calls stopService for the current class; the binding made in start is left in place.
     */
    fun stop() {
        val intent = Intent(contextWrapper.baseContext, this.serviceClass)
        contextWrapper.baseContext.stopService(intent)
    }

    fun isConnected() = service != null

    override fun onServiceDisconnected(name: ComponentName?) {
        Log.d("EcrPrintService", "PRINT SERVICE UNBOUND")
        service = null
    }

    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        // A binder of any other type is ignored and leaves service null.
        if (service is PrintServiceBinder) {
            Log.d("EcrPrintService", "PRINT SERVICE BOUND")
            this.service = service
        }
    }
}
