/*
 * Shows a dialog that either edits an existing printer's name and configuration, or collects a
 * name and Bluetooth address for a new printer. The constructor builds everything up front, and
 * show() only displays it. Save checks the selected configuration, then writes the view values
 * into the printer, reports true through onComplete and dismisses. Cancel reports false. Dismissal
 * drops the dialog and resets onComplete, so set onComplete before show(), and do not expect the
 * dialog to be reused.
 */
package com.torratix.ecr.screenSettings.printers

import android.content.Context
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Spinner
import androidx.annotation.StyleRes
import androidx.appcompat.app.AlertDialog
import com.torratix.ecr.R
import com.torratix.ecr.extensions.showWithFlags
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecrmodel.entity.printer.PrinterEntity
import com.torratix.ecrmodel.print.PrinterConfigurations
import com.torratix.ecrmodel.print.PrinterConnectionType
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

class EditPrinterDialog(private val context: Context,
                        @StyleRes themeResId: Int = R.style.ECRDialogs,
                        private var printer: PrinterEntity? = null) {

    private val builder = AlertDialog.Builder(context, themeResId)

    /**
     * Receives the outcome together with the edited or newly built printer; it is replaced by a
     * no-op once the dialog is dismissed.
     */
    var onComplete: ((result: Boolean, printer: PrinterEntity?) -> Unit) = { _, _ -> }

    private var dialog: AlertDialog? = null


    init {

        val root = LayoutInflater.from(context)
                .inflate(R.layout.dialog_edit_printer, null, false)

        root.findViewById<TextInputEditText>(R.id.editPrinterName)?.setText(printer?.name)

        // Only a new printer gets an address field; an existing printer's address cannot be
        // changed here.
        if (printer == null) {
            root.findViewById<TextInputLayout>(R.id.editPrinterMacLayout)?.visibility = View.VISIBLE
            // printer is null in this branch, so the field always starts empty.
            root.findViewById<TextInputEditText>(R.id.editPrinterMac)?.setText(printer?.btAddress ?:"")
        } else {
            root.findViewById<TextInputLayout>(R.id.editPrinterMacLayout)?.visibility = View.GONE
        }

        val saveButton = root.findViewById<MaterialButton>(R.id.saveButton)
        val cancelButton = root.findViewById<MaterialButton>(R.id.cancelButton)

        val printerDriverClasses = root.findViewById<Spinner>(R.id.editPrinterDriverSpinner)
        preparePrinterConfigField(context, printer, printerDriverClasses)

        saveButton.setOnClickListener {

            // The configuration is checked first. getValuesFromView returns false only in the
            // new-printer path, when the address or the name is rejected.
            if (isValid()) {
                if (getValuesFromView(printer)) {
                    complete(true)
                    dialog?.dismiss()
                } else
                    Snack.build(context, dialog?.window)
                            .setBackgroundColor(Snack.COLOR_ERROR)
                            .setText(context.getString(R.string.error_mac_address))
                            .setAboveFragmentFooterElements()
                            .show()
            } else
                Snack.build(context, dialog?.window)
                        .setBackgroundColor(Snack.COLOR_ERROR)
                        .setText(context.getString(R.string.error_select_printer_config))
                        .setAboveFragmentFooterElements()
                        .show()
        }

        cancelButton.setOnClickListener {
            dialog?.cancel()
        }

        builder
                .setOnCancelListener {
                    complete(false)
                }
                .setOnDismissListener {
                    dialog = null
                    onComplete = { _, _ -> }
                }
        dialog = builder.create().apply {
            setView(root)
        }
    }

    /**
     * Accepts exactly six colon-separated hex pairs, in either case. At index i, an i % 3 of 0 or
     * 1 needs a hex digit and 2 needs a colon. For example, "0a:1B:2c:3D:4e:5F" passes, while
     * "0a-1B-2c-3D-4e-5F" fails at index 2. The loop stops at the first bad character.
     */
    private fun validateBluetoothAddress(address: String): Boolean {
        var valid = address.length == 17

        var i = 0
        while (i < 17 && valid) {
            val c = Character.toUpperCase(address[i])
            if (i % 3 == 0 || i % 3 == 1) {
                valid = '0' <= c && c < ':' || 'A' <= c && c < 'G'
            } else if (i % 3 == 2) {
                valid = c == ':'
            }
            i++
        }
        return valid
    }

    private fun complete(success: Boolean) {
        onComplete(success, printer)
    }

    fun show() {
        dialog?.showWithFlags()
    }

    private fun preparePrinterConfigField(_context: Context, _printer: PrinterEntity?, spinner: Spinner) {

        // For an existing printer, a configuration is offered when its integratedModels is empty
        // or one of them appears in Build.MODEL, ignoring case. It must also support the printer's
        // connection type or be NONE, and NONE still has to pass the model test. A new printer is
        // offered only Bluetooth configurations and NONE.
        val printerConfigs = if (_printer != null) {
            PrinterConfigurations.find {
                (it.integratedModels.any { m -> Build.MODEL.contains(m, true) } || it.integratedModels.isEmpty())
                        && (it.supportedConnectionTypes.any { t -> t.getId() == _printer.connectionType } || it == PrinterConfigurations.NONE)
            }
        } else {
            PrinterConfigurations.find {
                it.supportedConnectionTypes.contains(PrinterConnectionType.BLUETOOTH)
                        || it == PrinterConfigurations.NONE
            }
        }


        val spinnerAdapter = ArrayAdapter(_context, R.layout.holder_spinner_item, printerConfigs.map { _context.getString(it.printerNameId) })
        spinnerAdapter.setDropDownViewResource(R.layout.holder_spinner_item)
        spinner.adapter = spinnerAdapter

        // Preselects the label of the printer's current configuration. For a new printer, or when
        // that configuration is not in the list, no label is found.
        spinner.setSelection(
                spinnerAdapter.getPosition(printerConfigs.find { _printer != null && it.id == _printer.configuration?.id }?.let { _context.getString(it.printerNameId) })
        )
    }

    private fun isValid(): Boolean = getSelectedConfig() != PrinterConfigurations.NONE

    /**
     * Maps the spinner's selected label back to a configuration by comparing localized names. It
     * reads the spinner through the dialog, so it depends on the dialog still existing.
     */
    private fun getSelectedConfig(): PrinterConfigurations {

        val spinner = dialog?.findViewById<Spinner>(R.id.editPrinterDriverSpinner)
        return PrinterConfigurations.findFirst {
            context.getString(it.printerNameId) == spinner?.selectedItem
        }
    }

    private fun getValuesFromView(printer: PrinterEntity?): Boolean {

        val name = dialog?.findViewById<TextInputEditText>(R.id.editPrinterName)

        // An existing printer is updated in place and always succeeds; its name is not checked.
        return if (printer != null) {
            printer.name = name?.text.toString()
            printer.configuration = getSelectedConfig()
            true
        } else {
            val mac = dialog?.findViewById<TextInputEditText>(R.id.editPrinterMac)
            var valid = validateBluetoothAddress(mac?.text.toString())
            valid = valid && name?.text.toString().isNotEmpty()
            val newPrinter = PrinterEntity().apply {
                this.name = name?.text.toString()
                this.btAddress = mac?.text.toString()
                this.configuration = getSelectedConfig()
                this.connectionType = PrinterConnectionType.BLUETOOTH.getId()
            }
            // This writes the field, not the shadowing parameter, so complete() reports the new
            // printer; an invalid entry leaves the field null.
            this.printer = if (!valid) null else newPrinter
            valid
        }
    }
}
