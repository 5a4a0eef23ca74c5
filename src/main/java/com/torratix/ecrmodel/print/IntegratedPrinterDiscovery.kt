/*
 * Discovery that reports the device's built-in printer when Build.MODEL contains, ignoring case,
 * one of a configuration's integratedModels entries. Each matching configuration adds one entity,
 * and then every found printer is reported through the callback in a single call.
 */
package com.torratix.ecrmodel.print

import android.content.Context
import android.os.Build

import com.torratix.ecrmodel.R
import com.torratix.ecrmodel.entity.printer.PrinterDiscoveryEntity
import com.torratix.ecrmodel.entity.printer.PrinterEntityFactory

import java.util.Locale

class IntegratedPrinterDiscovery(private val context: Context?, _printerDiscoveryCallback: DiscoveryCallback, registeredPrinters: List<PrinterDiscoveryEntity>)
    : PrinterDiscoveryRunnable(_printerDiscoveryCallback, registeredPrinters) {

    override fun run() {
        // The inner find returns the first matching entry or null, and orEmpty().isNotEmpty()
        // turns that into a yes or no; an empty entry never counts as a match.
        val forcedPrinter = PrinterConfigurations.find { model ->
            model.integratedModels.find { integratedModel ->
                Build.MODEL.contains(integratedModel, true)
            }.orEmpty().isNotEmpty()
        }
        for (model in forcedPrinter) {
            // Without a context the name is just the uppercased model; with one, model "ab12"
            // becomes "AB12 " followed by the localized printer label.
            val name = if (context == null) Build.MODEL.uppercase(Locale.getDefault())
            else Build.MODEL.uppercase(Locale.getDefault()).plus(" ")
                .plus(context.getString(R.string.lbl_printer))
            // The name does not depend on the matched configuration.
            addNewPrinter(PrinterDiscoveryEntity(PrinterEntityFactory.createIntegratedPrinter(name)))
        }
        printerDiscoveryCallback.reportPrinters(foundPrinters)
    }
}
