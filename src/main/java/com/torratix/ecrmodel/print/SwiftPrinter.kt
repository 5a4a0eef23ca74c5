/*
 * Drives the device's built-in printer through the shared PrinterHelper instance, rendering
 * receipt text and images as bitmaps. The constructor checks the connection and sets the default
 * text-bitmap style, size, spacing and typeface. print then walks a job's sub-jobs, or the job
 * itself, choosing bitmap, plain-text or enlarged-total rendering and feeding paper after each.
 * Style and size are helper state that persists between calls. Every helper callback only logs, so
 * print failures never reach the returned code.
 */
package com.torratix.ecrmodel.print

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import com.torratix.ecrmodel.print.jobs.BitmapsJob
import com.torratix.ecrmodel.print.jobs.ESCPosPrintJob
import com.imin.printer.INeoPrinterCallback
import com.imin.printer.PrinterHelper

class SwiftPrinter(val context: Context, printerConfig: PrinterConfigurations) :
    Printer(printerConfig) {
    /**
     * Obtained from PrinterHelper.getInstance(). Text-bitmap settings made on it stay in effect
     * for later print calls.
     */
    private var printerHelper: PrinterHelper = PrinterHelper.getInstance()

    init {
        // The returned code is ignored, so construction succeeds even when the internal printer is
        // not connected.
        openConnection()
        printerHelper.setTextBitmapStyle(0)
        printerHelper.setTextBitmapSize(20)
        printerHelper.setTextBitmapLineSpacing(1f)
        printerHelper.setTextBitmapTypeface("Typeface.MONOSPACE")
    }

    /**
     * Reads the helper's connectInternalPrinter flag. openConnection and connect only report this
     * flag and attempt no new connection.
     */
    override fun isConnected(): Boolean = printerHelper.connectInternalPrinter

    override fun openConnection(): Int {
        Log.d(TAG, "openConnection swift printer ")
        if (isConnected()) {
            return EcrPrintService.SuccessCodes.RESULT_SUCCESS.id
        }
        return EcrPrintService.SuccessCodes.RESULT_FAIL.id
    }

    override fun connect(): Int = openConnection()

    override fun sendData(data: ByteArray): Boolean {
        return false
    }

    @Synchronized
    override fun print(printJob: ESCPosPrintJob): Int {
        Log.d(TAG, "print swift ${printJob.text}")
        // A job with sub-jobs prints each one in order, and the outer job's own text is not
        // printed. With no sub-jobs, the outer job prints as a bitmap job or as text.
        if (printJob.listOfJob.isNullOrEmpty() == false) {
            synchronized(printJob.listOfJob) {
                printJob.listOfJob.forEach {
                    Log.d(TAG, "printJob $printJob")
                    if (it is BitmapsJob) {
                        // QR bitmaps get alignment 1; other bitmaps, including those with isQrCode
                        // null, get alignment 0. Each bitmap sub-job is followed by a feed of 10,
                        // compared with 50 after a text sub-job.
                        if (it.isQrCode == true) {
                            printMultipleBitmap(it, 1)
                        } else {
                            printMultipleBitmap(it, 0)
                        }
                        printerHelper.printAndFeedPaper(10)
                    } else {
                        Log.d(TAG, "single print job receipt")
                        if (it.shouldEnlargeTotal == true) {
                            printTextWithBitmapEnlargeTotal(it)
                        } else {
                            printTextWithBitmap(it)
                        }
                        printerHelper.printAndFeedPaper(50)
                    }
                }
            }
            return EcrPrintService.SuccessCodes.RESULT_SUCCESS.id
        } else if (printJob is BitmapsJob) {
            Log.d(TAG, "bitmap print job ")
            printMultipleBitmap(printJob, 1)
            printerHelper.printAndFeedPaper(100)
        } else {
            printTextWithBitmap(printJob)
            printerHelper.printAndFeedPaper(50)
        }
        return EcrPrintService.SuccessCodes.RESULT_SUCCESS.id
    }

    companion object {
        const val TAG = "SwiftPrinter"
    }

    override fun closeConnection() {
    }

    /**
     * Prints the whole text with alignment 0, using whatever style and size the helper currently
     * holds.
     */
    private fun printTextWithBitmap(printJob: ESCPosPrintJob) {
        printerHelper.printTextBitmapWithAli(printJob.text, 0, object : INeoPrinterCallback() {
            override fun onRunResult(isSuccess: Boolean) {
                Log.d(TAG, "onRunResult $isSuccess")
            }

            override fun onReturnString(result: String?) {
                Log.d(TAG, "onReturnString $result")
            }

            override fun onRaiseException(code: Int, msg: String?) {
                Log.d(TAG, "onRaiseException code: $code $msg")
            }

            override fun onPrintResult(code: Int, msg: String?) {
                Log.d(TAG, "onPrintResult code: $code $msg")
            }

        })
    }

    /**
     * Splits the text at the last "\nUkupno:" into three parts and prints the middle one larger:
     * the part before the marker, the total row up to and including the first '€', and the rest.
     * Example: "A 5,00 €\nUkupno:        5,00 €\nBye" gives "A 5,00 €", then "Ukupno:5,00 €"
     * enlarged, then "\nBye". Null text prints nothing.
     */
    private fun printTextWithBitmapEnlargeTotal(printJob: ESCPosPrintJob) {
        val text = printJob.text ?: return
        var totalIndex = text.lastIndexOf("\nUkupno:")
        if (totalIndex != -1) {
            val firstText = text.substring(0, totalIndex)
            val secondText = text.substring(totalIndex)

            // We need only the first row of total
            val firstRowIndex = secondText.indexOf('€')
            // Without a '€' after the marker, the whole remainder becomes the total row and
            // textAfterTotal ends up empty.
            var firstRowOfTotalText = secondText.substring(0, if (firstRowIndex != -1) firstRowIndex + 1 else secondText.length)

            // Whatever follows the total row
            val textAfterTotal = secondText.substringAfter(firstRowOfTotalText)
            // Drops the newline that starts the marker so the enlarged row does not begin with a
            // blank line.
            firstRowOfTotalText = firstRowOfTotalText.substringAfter("\n")

            printerHelper.setTextBitmapStyle(0)
            printerHelper.setTextBitmapSize(20)
            printerHelper.printTextBitmapWithAli(firstText, 0, object : INeoPrinterCallback() {
                override fun onRunResult(isSuccess: Boolean) {
                    Log.d(TAG, "onRunResult $isSuccess")
                }

                override fun onReturnString(result: String?) {
                    Log.d(TAG, "onReturnString $result")
                }

                override fun onRaiseException(code: Int, msg: String?) {
                    Log.d(TAG, "onRaiseException code: $code $msg")
                }

                override fun onPrintResult(code: Int, msg: String?) {
                    Log.d(TAG, "onPrintResult code: $code $msg")
                }

            })

            // Collapse the padding after the colon for the enlarged total row
            val newFirstRowOfTotalText = firstRowOfTotalText.replaceFirst(Regex("(:\\s{8})"),":")

            // The replacement above needs a colon followed by at least eight whitespace characters
            // and removes exactly eight; with fewer, the row is left unchanged. Size 26, style 1
            // and alignment 2 apply only to this row.
            printerHelper.setTextBitmapSize(26)
            printerHelper.setTextBitmapStyle(1)
            printerHelper.printTextBitmapWithAli(newFirstRowOfTotalText, 2, object : INeoPrinterCallback() {
                override fun onRunResult(isSuccess: Boolean) {
                    Log.d(TAG, "onRunResult $isSuccess")
                }

                override fun onReturnString(result: String?) {
                    Log.d(TAG, "onReturnString $result")
                }

                override fun onRaiseException(code: Int, msg: String?) {
                    Log.d(TAG, "onRaiseException code: $code $msg")
                }

                override fun onPrintResult(code: Int, msg: String?) {
                    Log.d(TAG, "onPrintResult code: $code $msg")
                }

            })

            // Restores the constructor defaults so that the rest of the text, and later print
            // calls on the shared helper, are not left enlarged.
            printerHelper.setTextBitmapStyle(0)
            printerHelper.setTextBitmapSize(20)
            printerHelper.printTextBitmapWithAli(textAfterTotal, 0, object : INeoPrinterCallback() {
                override fun onRunResult(isSuccess: Boolean) {
                    Log.d(TAG, "onRunResult $isSuccess")
                }

                override fun onReturnString(result: String?) {
                    Log.d(TAG, "onReturnString $result")
                }

                override fun onRaiseException(code: Int, msg: String?) {
                    Log.d(TAG, "onRaiseException code: $code $msg")
                }

                override fun onPrintResult(code: Int, msg: String?) {
                    Log.d(TAG, "onPrintResult code: $code $msg")
                }

            })
        } else {
            // With no total marker, the text prints in one piece using the helper's current
            // settings.
            printerHelper.printTextBitmapWithAli(text, 0, object : INeoPrinterCallback() {
                override fun onRunResult(isSuccess: Boolean) {
                    Log.d(TAG, "onRunResult $isSuccess")
                }

                override fun onReturnString(result: String?) {
                    Log.d(TAG, "onReturnString $result")
                }

                override fun onRaiseException(code: Int, msg: String?) {
                    Log.d(TAG, "onRaiseException code: $code $msg")
                }

                override fun onPrintResult(code: Int, msg: String?) {
                    Log.d(TAG, "onPrintResult code: $code $msg")
                }

            })
        }

    }

    /**
     * Gets the job's bitmaps via getBitmaps(40) and prints them in one helper call with the given
     * alignment. Results are only logged.
     */
    private fun printMultipleBitmap(printJob: ESCPosPrintJob, align: Int) {
        Log.d(TAG, "bitmap print job ")
        val bitmaps: List<Bitmap> = printJob.getBitmaps(40)
        printerHelper.printMultiBitmapWithAlign(bitmaps, align, object : INeoPrinterCallback() {
            override fun onRunResult(isSuccess: Boolean) {
                Log.d(TAG, "onRunResult $isSuccess")
            }

            override fun onReturnString(result: String?) {
                Log.d(TAG, "onReturnString $result")
            }

            override fun onRaiseException(code: Int, msg: String?) {
                Log.d(TAG, "onRaiseException code: $code $msg")
            }

            override fun onPrintResult(code: Int, msg: String?) {
                Log.d(TAG, "onPrintResult code: $code $msg")
            }

        })
    }
}
