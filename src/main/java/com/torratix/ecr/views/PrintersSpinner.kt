/*
 * Keeps a list of names whose index 0 is "-" in parallel with the list of printers, shifted by
 * one. Setting ecrModel or fragmentManager reloads both lists from the model's printer provider.
 * The refill is posted to the view's thread, enables the spinner again and runs the onReload hook.
 * Picking a row sets selectedPrinter, and selectPrinter sets it from code together with the
 * field's text.
 */
package com.torratix.ecr.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import androidx.fragment.app.FragmentManager
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.entity.printer.PrinterEntity
import kotlinx.android.synthetic.main.view_spinner.view.*

/**
 * Chooses one of the stored printers; the first entry "-" means no printer. The list is loaded
 * from the model's printer provider whenever the model or the fragment manager is set.
 */
class PrintersSpinner(context: Context, attributeSet: AttributeSet) : Spinner(context, attributeSet) {

    companion object {
        const val TAG = "PrintersSpinner"
    }

    // Always starts with "-"; the name at index i belongs to allPrinters[i - 1].
    private var printersNames: ArrayList<String> = arrayListOf("-")
    private var allPrinters: ArrayList<PrinterEntity> = arrayListOf()
    // null means "-" or that nothing has been picked yet; a reload leaves it as it was.
    @get:JvmName("selectedPrinterValue") var selectedPrinter: PrinterEntity? = null
        private set
    var ecrModel: Model? = null
        @JvmName("assignEcrModel") set(value) {
            field = value
            reload()
        }
    var fragmentManager: FragmentManager? = null
        @JvmName("assignFragmentManager") set(value) {
            field = value
            reload()
        }
    private var onReload: (() -> Unit)? = null

    init {
        // printersNames is the adapter's backing list, so reload clears and refills it in place.
        setList(printersNames)
        spinnerDropDown.onItemClickListener = AdapterView.OnItemClickListener { _: AdapterView<*>, _: View?, i: Int, _: Long ->
            // Names are shifted by one because of the leading "-", so position i maps to printer i-1.
            selectedPrinter = if (i == 0) null else allPrinters.getOrNull(i - 1)
        }
    }

    fun setEcrModel(ecrModel: Model) {
        this.ecrModel = ecrModel
        reload()
    }

    fun setFragmentManager(fragmentManager: FragmentManager) {
        this.fragmentManager = fragmentManager
        reload()
    }

    /**
     * Runs after every reload of the printer list.
     */
    fun setOnReload(onReload: () -> Unit) {
        this.onReload = onReload
    }

    fun getSelectedPrinter(): PrinterEntity? = selectedPrinter

    // The printer need not be one of allPrinters; passing false keeps setText from filtering the
    // drop-down.
    fun selectPrinter(printer: PrinterEntity) {
        selectedPrinter = printer
        // An unnamed printer shows "-" here, although the list shows it as "?".
        spinnerDropDown.setText(printer.name ?: "-", false)
    }

    private fun reload() {
        // The spinner stays disabled until the provider returns.
        isEnabled = false
        // While ecrModel is null, no callback comes, so the spinner stays disabled.
        ecrModel?.printerProvider?.getAll { printers ->
            post {
                // post moves the refill onto the view's UI thread, whatever thread the provider
                // calls back on.
                allPrinters = ArrayList(printers)
                printersNames.clear()
                printersNames.add("-")
                // Unnamed printers are listed as "?", so the positions stay aligned with
                // allPrinters.
                allPrinters.forEach { printersNames.add(it.name ?: "?") }
                (spinnerDropDown.adapter as? ArrayAdapter<*>)?.notifyDataSetChanged()
                isEnabled = true
                // The hook runs after the lists and the adapter are updated, so it sees the new
                // printers.
                onReload?.invoke()
            }
        }
    }
}
