/*
 * Contract for a layout that prints to a printer or builds its email form, which may be null.
 */
package com.torratix.ecr.print

import android.content.Context
import android.content.Intent
import com.torratix.ecrmodel.entity.printer.PrinterEntity

interface PrintTemplate {
    fun print(printer: PrinterEntity, context: Context, intent: Intent)
    fun getEmailPrint(printer: PrinterEntity, context: Context, intent: Intent): EmailReceiptPrintout?
}
