package com.torratix.ecr.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import androidx.fragment.app.FragmentManager
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.entity.printer.PrinterEntity
import kotlinx.android.synthetic.main.view_vat_payer_spinner.view.*

/**
 * Spinner of the registered printers. The first entry "-" means no printer; the list is loaded
 * from the model's printer provider once both the model and the fragment manager are set.
 */
class PrintersSpinner(context: Context, attributeSet: AttributeSet) : Spinner(context, attributeSet) {

    companion object {
        const val TAG = "PrintersSpinner"
    }

    private var printersNames: ArrayList<String> = arrayListOf("-")
    private var allPrinters: ArrayList<PrinterEntity> = arrayListOf()
    private var selectedPrinter: PrinterEntity? = null
    private var ecrModel: Model? = null
    private var fragmentManager: FragmentManager? = null
    private var onReload: (() -> Unit)? = null

    init {
        // printersNames is the adapter's backing list, so reload clears and refills it in place.
        setList(printersNames)
        spinnerDropDown!!.onItemClickListener = AdapterView.OnItemClickListener { _: AdapterView<*>, _: View?, i: Int, _: Long ->
            // Names are shifted by one because of the leading "-", so position i maps to printer i-1.
            selectedPrinter = if (i == 0) null else allPrinters.getOrNull(i - 1)
        }
    }

    fun setEcrModel(ecrModel: Model?) {
        this.ecrModel = ecrModel
        reload()
    }

    fun setFragmentManager(fragmentManager: FragmentManager?) {
        this.fragmentManager = fragmentManager
        reload()
    }

    fun setOnReload(onReload: (() -> Unit)?) {
        this.onReload = onReload
    }

    fun getSelectedPrinter(): PrinterEntity? = selectedPrinter

    /**
     * Selects the printer by id among the loaded printers, or shows it by name when it is not
     * loaded yet.
     */
    fun selectPrinter(printer: PrinterEntity) {
        selectedPrinter = allPrinters.firstOrNull { it._id != null && it._id == printer._id } ?: printer
        spinnerDropDown!!.setText(selectedPrinter?.name ?: "-")
    }

    private fun reload() {
        // The spinner stays disabled until the provider returns; with no model it stays disabled.
        isEnabled = false
        ecrModel?.printerProvider?.getAll { printers ->
            allPrinters = ArrayList(printers)
            printersNames.clear()
            printersNames.add("-")
            allPrinters.forEach { printersNames.add(it.name ?: "?") }
            (spinnerDropDown.adapter as? ArrayAdapter<*>)?.notifyDataSetChanged()
            isEnabled = true
            onReload?.invoke()
        }
    }
}
