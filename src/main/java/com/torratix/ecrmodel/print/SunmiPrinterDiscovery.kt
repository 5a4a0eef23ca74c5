/*
 * Reports the device's built-in printer. For each printer configuration whose integrated model
 * names match Build.MODEL, it adds one integrated printer entity named after the upper-cased
 * model, then reports all found printers to the callback in a single call.
 */
package com.torratix.ecrmodel.print

import android.content.Context
import android.os.Build
import com.torratix.ecrmodel.R
import com.torratix.ecrmodel.entity.printer.PrinterDiscoveryEntity
import com.torratix.ecrmodel.entity.printer.PrinterEntityFactory
import java.util.Locale

class SunmiPrinterDiscovery(
    private val context: Context?,
    _printerDiscoveryCallback: DiscoveryCallback,
    registeredPrinters: List<PrinterDiscoveryEntity?>) :
    PrinterDiscoveryRunnable(_printerDiscoveryCallback, registeredPrinters) {
    override fun run() {
        for (configurations in PrinterConfigurations.find {
            // A configuration matches when find returns a non-null, non-empty model name that
            // Build.MODEL contains, with case ignored.
            it.integratedModels.find { Build.MODEL.contains(it, true) }.isNullOrEmpty().not()
        }) {
            var name = Build.MODEL.uppercase(Locale.getDefault())
            if (context != null) {
                name += " ${context.getString(R.string.lbl_printer)}"
            }
            val entity = PrinterEntityFactory.createIntegratedPrinter(name)
            this.addNewPrinter(PrinterDiscoveryEntity(entity))
        }
        printerDiscoveryCallback.reportPrinters(foundPrinters)
    }

}
