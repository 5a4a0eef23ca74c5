/*
 * Powers a USB device on or off on CB701 hardware and waits until the USB device list shows the
 * change. Each switch method checks the model, then scans attached devices for a fixed vendor and
 * product id. Only when the state differs does it send the command through a lazily connected
 * UsbCommunicationUtil. Both methods and that getter are synchronized on the handler, so one
 * switch runs at a time.
 */
package com.torratix.ecrmodel.spm2power

import android.content.Context
import android.hardware.usb.UsbManager
import android.os.Build
import android.util.Log

class Cb701Spm2PowerHandler(private val ctx: Context) {

    /**
     * Checked once at construction; on any other model both switch methods do nothing.
     */
    private val isCb701: Boolean =
        Build.MODEL.contains("CB701") || Build.MODEL.contains("CB-701")


    private var usbCommunicationUtilInstance: UsbCommunicationUtil? = null

    private fun checkForSpm2Device(): Boolean {
        var result = false

        try {
            val manager = ctx.getSystemService(Context.USB_SERVICE) as UsbManager

            for (key in manager.deviceList.keys) {
                val device = manager.deviceList[key]!!
                if (device.vendorId == 1840 && device.productId == 56506) {
                    result = true
                    break
                }
            }
        } catch (e: Exception) {
            Log.d("Cb701Spm2PowerHandler", "SMP2 checkForSpm2Device error = " + e + ".message")
        }

        return result
    }

    @get:Synchronized
    private val usbCommunicationUtil: UsbCommunicationUtil?
        get() {
            // Created and connected on first use only, then reused by every later switch.
            if (usbCommunicationUtilInstance == null) {
                usbCommunicationUtilInstance = UsbCommunicationUtil(ctx)
                usbCommunicationUtilInstance!!.connect()
            }
            return usbCommunicationUtilInstance
        }

    @Synchronized
    fun turnSpm2On() {
        if (isCb701 && !checkForSpm2Device()) {
            var util = usbCommunicationUtil
            util?.spm2On()

            val timeOut = System.currentTimeMillis() + 15000
            // Polls every 200 ms until the device appears or 15 s pass; reaching the time limit is
            // not reported to the caller.
            while (!checkForSpm2Device() && System.currentTimeMillis() < timeOut) {
                try {
                    Thread.sleep(200)
                } catch (e: InterruptedException) {
                }
            }

            try {
                Thread.sleep(300)
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }

        }
    }

    @Synchronized
    fun turnSpm2Off() {
        if (isCb701 && checkForSpm2Device()) {
            val util = usbCommunicationUtil
            util!!.spm2Off()
            val timeOut = System.currentTimeMillis() + 15000
            while (checkForSpm2Device() && System.currentTimeMillis() < timeOut) {
                try {
                    Thread.sleep(200)
                } catch (e: InterruptedException) {
                }
            }
        }
    }
}
