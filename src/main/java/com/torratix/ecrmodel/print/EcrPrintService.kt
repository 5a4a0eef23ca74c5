/*
 * A foreground base service that takes print and command requests as Messages on the main looper
 * and hands them to subclass implementations. attachBaseContext wraps a ServiceHandler in a
 * Messenger before onCreate runs, so a subclass can hand that messenger out. A process-wide set of
 * printer ids records which printers have a job running. Access to that set is synchronized on the
 * set itself. startTask and endTask bracket each job, and hasAnyTaskInProgress answers
 * CHECK_SERVICE_BUSY. Replies go to the caller's replyTo Messenger: Message.what carries a
 * SuccessCodes id and the Bundle carries the payload.
 */
package com.torratix.ecrmodel.print

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger

import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.notifications.NotificationFactory

abstract class EcrPrintService : Service() {
    /**
     * Ids travel back as Message.what and are grouped by hundreds: 0–3 general, 100s sending, 200s
     * Bluetooth, 300s network and 400s USB, so 402 means USB_CONNECTION_ERROR.
     */
    enum class SuccessCodes(val id: Int) {
        // General
        RESULT_SUCCESS(0),
        RESULT_FAIL(1),
        RESULT_SERVICE_BUSY(2),
        RESULT_OUT_OF_PAPER(3),

        // Sending Errors
        ERROR_SEND_DATA_FAIL(100),
        ERROR_GET_PRINTER(101),
        ERROR_OPEN_CONNECTION_ON_MAIN_THREAD(102),

        // BLUETOOTH
        BT_DEVICE_MISSING(200 + 1),
        BT_CONNECTION_ERROR(200 + 2),

        // NETWORK
        NETWORK_CONNECTION_ERROR(300 + 1),
        NETWORK_SOCKET_ERROR(300 + 2),

        // USB
        USB_DEVICE_MISSING(400 + 1),
        USB_CONNECTION_ERROR(400 + 2),
        USB_PERMISSION_ERROR(400 + 3)
    }

    companion object {
        const val TAG = "EcrPrintService"

        /**
         * These are Message.what codes; ServiceHandler has no case for DISCOVER_PRINTERS, so such
         * a message gets no handling or reply here.
         */
        const val DISCOVER_PRINTERS = 1
        const val PRINT = 2
        const val SEND_CMD = 3

        const val CHECK_SERVICE_BUSY = 4

        const val EXTRA_JOB = "com.torratix.ecr.EcrPrintService.EXTRA_PRINT_JOB"
        const val EXTRA_CMD_JOB = "com.torratix.ecr.EcrPrintService.EXTRA_COMMAND_JOB"

        /**
         * Lives in the companion, so every service instance in the process shares it; every access
         * in this class synchronizes on this set object.
         */
        var tasksInProgress = HashSet<EntityId>()
    }

    /**
     * Assigned in attachBaseContext, which runs before onCreate; reading it before the base
     * context is attached throws UninitializedPropertyAccessException.
     */
    lateinit var messenger: Messenger

    abstract fun sendCommand(data: Bundle)
    abstract fun print(data: Bundle, msgr: Messenger?)

    override fun onCreate() {
        super.onCreate()

        val pair = NotificationFactory.create(baseContext)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(pair.first, pair.second, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)
        } else {
            startForeground(pair.first, pair.second)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Requests arrive through the messenger rather than the start intent, so the intent is
        // ignored; START_STICKY asks the system to recreate the service if it is killed.
        return START_STICKY
    }

    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
        base?.let {
            // Bound to the main looper, so handleMessage and the subclass print and sendCommand
            // run on the main thread; a subclass must move long work off it.
            val serviceHandler = ServiceHandler(Looper.getMainLooper())
            messenger = Messenger(serviceHandler)
        }
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    protected fun startTask(printerEntityId: EntityId?) {
        printerEntityId?.let {
            synchronized(tasksInProgress) {
                tasksInProgress.add(it)
            }
        }
    }

    /**
     * A null id counts as not in progress.
     */
    protected fun hasTaskInProgress(printerEntityId: EntityId?): Boolean {
        return printerEntityId?.let {
            synchronized(tasksInProgress) {
                tasksInProgress.contains(it)
            }
        } ?: false
    }

    protected fun hasAnyTaskInProgress(): Boolean {
        synchronized(tasksInProgress) {
            return tasksInProgress.isNotEmpty()
        }
    }

    protected fun endTask(printerEntityId: EntityId?) {
        printerEntityId?.let {
            synchronized(tasksInProgress) {
                tasksInProgress.remove(it)
            }
        }
    }

    /**
     * Maps true to RESULT_SUCCESS (0) and false to RESULT_FAIL (1); CHECK_SERVICE_BUSY goes
     * through here, so a busy service replies 0 and an idle one replies 1.
     */
    protected fun sendResult(responseMessenger: Messenger?, success: Boolean, data: Bundle = Bundle()) {
        sendResult(responseMessenger, if (success) SuccessCodes.RESULT_SUCCESS.id else SuccessCodes.RESULT_FAIL.id, data)
    }

    protected fun sendResult(responseMessenger: Messenger?, successCode: Int, data: Bundle = Bundle()) {
        val response = Message().apply {
            what = successCode
            setData(data)
        }
        // With no reply messenger the result is dropped; Messenger.send throws RemoteException if
        // the receiving process is gone.
        responseMessenger?.send(response)
    }

    private inner class ServiceHandler(looper: Looper, callback: Callback? = null) : Handler(looper, callback) {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                PRINT -> print(msg.data, msg.replyTo)
                SEND_CMD -> sendCommand(msg.data)
                CHECK_SERVICE_BUSY -> sendResult(msg.replyTo, hasAnyTaskInProgress())
            }
        }
    }
}
