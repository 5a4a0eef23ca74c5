/*
 * Drives a built-in Sunmi printer through the vendor's bound printer service instead of byte
 * streams. print and sendCommand only record what is pending, a job or a cash drawer opening, and
 * then bind the service. The work runs later in onConnected, which stores the service in the
 * shared SunmiPrintHelper and clears each flag after acting on it. Jobs are split into bitmap and
 * text parts, and receipt text can print its total larger and bold.
 */
package com.torratix.ecrmodel.print

import android.content.Context
import android.graphics.Bitmap
import android.hardware.display.DisplayManager
import android.os.RemoteException
import android.util.Log
import android.view.Display

import com.torratix.ecrmodel.print.EcrPrintService.SuccessCodes
import com.torratix.ecrmodel.print.jobs.BitmapsJob
import com.torratix.ecrmodel.print.jobs.CommandJob
import com.torratix.ecrmodel.print.jobs.ESCPosPrintJob
import com.torratix.ecrmodel.print.printUtils.sunmi.ESCUtil
import com.torratix.ecrmodel.print.printUtils.sunmi.SunmiPrintHelper
import com.sunmi.peripheral.printer.InnerPrinterCallback
import com.sunmi.peripheral.printer.InnerPrinterException
import com.sunmi.peripheral.printer.InnerPrinterManager
import com.sunmi.peripheral.printer.SunmiPrinterService

class SunmiPrinter(val context: Context, printerConfig: PrinterConfigurations) : Printer(printerConfig) {

    /**
     * Pending-action flags read by onConnected; they are set before bindService so the callback
     * sees them when the service connects.
     */
    var shouldOpenDrawer = false
    var shouldPrint = false
    var printJobToPrint: ESCPosPrintJob? = null

    val innerPrinterCallback: InnerPrinterCallback = object : InnerPrinterCallback() {
        override fun onConnected(service: SunmiPrinterService) {
            // Stores the service globally first so that openCashBox and the print helpers below
            // can reach it.
            SunmiPrintHelper.sunmiPrinterService = service
            if (shouldOpenDrawer) {
                SunmiPrintHelper.openCashBox()
                shouldOpenDrawer = false
            }
            if (shouldPrint) {
                sendToPrint()
                shouldPrint = false
            }
        }

        override fun onDisconnected() {}
    }

    /**
     * Returns success as soon as binding is requested; the drawer opens only later, when
     * onConnected runs.
     */
    override fun sendCommand(job: CommandJob): Int {
        shouldOpenDrawer = true
        val innerPrinterManager = InnerPrinterManager.getInstance()
        innerPrinterManager.bindService(context, innerPrinterCallback)
        return SuccessCodes.RESULT_SUCCESS.id
    }

    override fun openConnection(): Int {
        return SuccessCodes.RESULT_SUCCESS.id
    }

    override fun closeConnection() {}

    @Throws(InnerPrinterException::class)
    override fun print(printJob: ESCPosPrintJob): Int {
        shouldPrint = true
        printJobToPrint = printJob
        val innerPrinterManager = InnerPrinterManager.getInstance()
        innerPrinterManager.bindService(context, innerPrinterCallback)

        return SuccessCodes.RESULT_SUCCESS.id
    }

    /**
     * Returns the first display whose flags include secure, protected-buffer support and
     * presentation all at once, logging each display checked. Returns null if no display has all
     * three.
     */
    fun getPresentationDisplays(): Display? {
        val mDisplayManager = this.context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
        val displays = mDisplayManager.displays
        for(i in displays.indices) {
            Log.e(TAG, "Screen"+ displays[i])
            // secure display
            if((displays[i].flags and Display.FLAG_SECURE) != 0) {
                // supports protected buffers
                if((displays[i].flags and Display.FLAG_SUPPORTS_PROTECTED_BUFFERS) != 0) {
                    // presentation display
                    if((displays[i].flags and Display.FLAG_PRESENTATION) != 0) {
                        Log.e(TAG, "First real second screen"+ displays[i])
                        return displays[i]
                    }
                }
            }
        }
        return null
    }

    private fun sendToPrint() {
        // With a non-empty job list each part prints in order. Otherwise the job's single text is
        // printed, and that path also runs with a null text when no job is held.
        if (printJobToPrint != null && !printJobToPrint?.listOfJob.isNullOrEmpty()) {
            printJobToPrint?.listOfJob?.forEach { job ->
                when (job) {
                    is BitmapsJob -> {
                        // Only the first bitmap of a BitmapsJob is printed; an empty list prints
                        // nothing.
                        if (job.bitmaps.isNotEmpty()) {
                            SunmiPrintHelper.sunmiPrinterService?.printBitmap(job.bitmaps[0] as Bitmap?, null)
                        }
                    }
                    else -> {
                        if (job.shouldEnlargeTotal == true) {
                            printReceiptText(text = job.text)
                        } else {
                            printSingleText(text = job.text)
                        }
                    }
                }
            }
        } else {
            printSingleText(text = printJobToPrint?.text)
        }
    }

    /**
     * Does nothing until a service has connected. Otherwise it forwards to printText with no
     * underline and an empty typeface.
     */
    private fun printSingleText(text: String?, size: Float = 24f, bold: Boolean = false, addThreeLines: Boolean = true) {
        val localSunmiPrinterService = SunmiPrintHelper.sunmiPrinterService
        if (localSunmiPrinterService != null) {
            printText(
                localSunmiPrinterService,
                text,
                size,
                bold,
                false,
                "",
                addThreeLines
            )
        }
    }

    private fun printReceiptText(text: String?) {
        // find position of end of summary
        if (text != null) {
            // Example: "Items\nUkupno:        12,00 €\nTax" gives the summary "Items", the short
            // total "\nUkupno:        12,00 €" up to and including the first euro sign, and the
            // tail "\nTax". Without a euro sign the whole remainder is the total and the tail is
            // empty. Because lastIndexOf is used, only the final marker is split out.
            val indexOf = text.lastIndexOf("\nUkupno:")
            if (indexOf != -1) {
                // split string into 3 parts:
                // 1st part -> text before the total
                // 2nd part -> only total; enlarged font
                // 3rd part -> text after total

                // receipt summary data
                val stringForSummary = text.substring(0, indexOf)
                // total and the rest of the receipt
                val stringForTotalAndTax = text.substring(indexOf)
                val endOftotalSum = stringForTotalAndTax.indexOf("€")
                // total amount to pay
                val stringForShortTotal = if (endOftotalSum != -1) {
                    stringForTotalAndTax.substring(0, endOftotalSum + 1)
                } else {
                    stringForTotalAndTax
                }
                // everything after the total
                val stringForLongTotal = stringForTotalAndTax.substringAfter(stringForShortTotal)
                // Removes eight whitespace characters after a colon, so the example total becomes
                // "\nUkupno:12,00 €"; a longer run keeps its extra spaces.
                val resultTotal = stringForShortTotal.replaceFirst(Regex("(:\\s{8})"), ":")

                printSingleText(stringForSummary, addThreeLines = false)
                printSingleText(resultTotal, size= 32f, bold = true, addThreeLines = false)
                printSingleText(stringForLongTotal, addThreeLines = false)
            } else {
                printSingleText(text, addThreeLines = false)
            }
        }
    }

    /**
     * print text
     * @param content
     * @param size
     * @param isBold
     * @param isUnderLine
     */
    fun printText(
        sunmiPrinterService: SunmiPrinterService,
        content: String?,
        size: Float,
        isBold: Boolean,
        isUnderLine: Boolean,
        typeface: String?,
        addThreeLines: Boolean = true
    ) {
        // Sets bold, then underline, then prints. The outer catch means a RemoteException from the
        // underline fallback or from printing skips the remaining steps.
        try {
            // set whether to bold
            val bold = if (isBold) 1 else 2
            try {
                // Style value 1 is on and 2 is off. If the style call throws, the matching raw ESC
                // bytes are sent instead, and a failure there returns without printing.
                sunmiPrinterService.setPrinterStyle(1002, bold)
            } catch (e1: RemoteException) {
                if (isBold) {
                    try {
                        sunmiPrinterService.sendRAWData(
                            ESCUtil.boldOn(),
                            null
                        )
                    } catch (e: RemoteException) {
                        e.printStackTrace()
                        return
                    }
                } else {
                    try {
                        sunmiPrinterService.sendRAWData(
                            ESCUtil.boldOff(),
                            null
                        )
                    } catch (e: RemoteException) {
                        e.printStackTrace()
                        return
                    }
                }
            }

            // set whether to underline
            val uerline = if (isUnderLine) 1 else 2
            try {
                sunmiPrinterService.setPrinterStyle(1003, uerline)
            } catch (e: RemoteException) {
                if (isUnderLine) {
                    sunmiPrinterService.sendRAWData(ESCUtil.underlineWithOneDotWidthOn(), null)
                } else {
                    sunmiPrinterService.sendRAWData(ESCUtil.underlineOff(), null)
                }
            }

            // print content
            sunmiPrinterService.printTextWithFont(content, typeface, size, null)
            // wrap
            if (addThreeLines) {
                // Feeds three lines after the text when asked; the receipt path turns this off for
                // its split parts.
                sunmiPrinterService.lineWrap(3, null)
            }
        } catch (e: RemoteException) {
            e.printStackTrace()
        }
    }

    /**
     * Base-class hooks reduced to constant success, since printing here goes through the bound
     * service rather than sendData.
     */
    override fun connect(): Int = SuccessCodes.RESULT_SUCCESS.id

    override fun isConnected(): Boolean = true

    override fun sendData(data: ByteArray): Boolean = true
}
