/*
 * Dialog that lists printers with a switch on each row for choosing the primary printer. The
 * completion intent is read from saved state after recreation, otherwise from the arguments, and
 * is saved again under the same key. Each switch carries its row's PrinterEntity in a tag. Turning
 * a switch on calls setAsPrimary, turning it off calls unsetPrimaryPrinter, and the provider's
 * result is reported back to the switch. On a dismissal caused by the close button, the dialog
 * shows a warning if no primary printer exists and otherwise broadcasts the intent locally; other
 * dismissals send nothing.
 */
package com.torratix.ecr.screenSettings.printers

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import com.torratix.ecr.AsyncSwitch
import com.torratix.ecr.R
import com.torratix.ecr.fragments.BaseDialogFragment
import com.torratix.ecr.views.datatable.DataTable
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecrmodel.entity.printer.PrinterEntity
import com.google.android.material.button.MaterialButton
import com.google.android.material.textview.MaterialTextView

/**
 * When closed with the close button, it fires the intent received on arguments if a primary printer is set.
 */
class SelectPrimaryPrinterDialog : BaseDialogFragment() {


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.dialog_primary_printer, container, false)
        // Resizing happens on the freshly inflated view, before it is returned and attached.
        resizeDataTable(view)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // After recreation, saved state takes priority because the arguments may not hold what
        // onSaveInstanceState stored.
        if (savedInstanceState != null) {
            unpackArguments(savedInstanceState)
        } else {
            unpackArguments(arguments)
        }

        requireView().findViewById<PrintersDataTableBase>(R.id.dataTablePrimaryPrinter)
                .ecrModel = ecrModel
        requireView().findViewById<PrintersDataTableBase>(R.id.dataTablePrimaryPrinter)
                .setViewModel(PrinterViewModel(), this)

        // Adds a column with an empty header; each cell holds the wrapper from createSwitchColumn
        // and is rebound through onViewUpdate.
        requireView().findViewById<PrintersDataTableBase>(R.id.dataTablePrimaryPrinter)
                .addColumns(
                        DataTable.Column(requireView().findViewById<PrintersDataTableBase>(R.id.dataTablePrimaryPrinter), "")
                                .view { createSwitchColumn() }
                                .onViewUpdate { view, entity, _ ->
                                    val switchColumn = view.findViewById<AsyncSwitch>(R.id.primaryPrinterSwitch)
                                    // The tag is read when the switch is toggled, so a recycled
                                    // switch acts on the row it currently shows, not the row it
                                    // was created for.
                                    switchColumn?.setTag(R.id.dataTableTag, entity)
                                    // The switch is set to match the row's primary state, so a
                                    // recycled switch never keeps the state of another row.
                                    if (switchColumn != null && switchColumn.isChecked != entity.isPrimary)
                                        switchColumn.isChecked = entity.isPrimary
                                })

        // The flag must be set before dismiss() so that onDismiss sees it; a back press or an
        // outside tap leaves it false.
        requireView().findViewById<MaterialButton>(R.id.closeDialog).setOnClickListener {
            shouldBroadcastIntent = true
            dismiss()
        }

        requireView().findViewById<MaterialTextView>(R.id.dialogInfoMsg).setText(R.string.info_missing_primary_printer)
    }

    private fun resizeDataTable(view: View) {
        // Minimum width 0 and a WRAP_CONTENT height let the table body shrink to its rows.
        val dataTableRemovePrinterData = view.findViewById<RecyclerView>(R.id.recyclerViewBody)

        dataTableRemovePrinterData.minimumWidth = 0
        val layoutParams = dataTableRemovePrinterData.layoutParams
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        dataTableRemovePrinterData.layoutParams = layoutParams
    }

    private fun unpackArguments(savedInstanceState: Bundle?) {
        // A null bundle or a missing key leaves onCompleteIntent null, and onDismiss then
        // broadcasts nothing.
        onCompleteIntent = savedInstanceState?.getParcelable("com.torratix.ecr.ExtraOnCompleteIntent")
    }

    private fun createSwitchColumn(): View {
        return LinearLayout(context).apply {
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT).apply {
                // setPadding here resolves to the LinearLayout itself, because LayoutParams has no
                // such method; vertical padding falls back to 0 without a context.
                setPadding(0, context?.resources?.getDimension(R.dimen.switch_vertical_padding)?.toInt()
                        ?: 0, 0, context?.resources?.getDimension(R.dimen.switch_vertical_padding)?.toInt()
                        ?: 0)
                // This gravity positions the wrapper inside its cell, while the one below centers
                // the switch inside the wrapper.
                gravity = Gravity.CENTER
            }
            gravity = Gravity.CENTER
            addView(createSwitch())
        }
    }

    private var onCompleteIntent: Intent? = null

    /**
     * Set only by the close button, so only that path can broadcast the intent.
     */
    private var shouldBroadcastIntent = false

    override fun onSaveInstanceState(outState: Bundle) {
        onCompleteIntent?.let {
            // Stored only when non-null, so a dialog opened without an intent restores as null.
            outState.putParcelable("com.torratix.ecr.ExtraOnCompleteIntent", onCompleteIntent)
        }
        super.onSaveInstanceState(outState)
    }

    /**
     * Returns null when the fragment has no context.
     */
    private fun createSwitch(): AsyncSwitch? {
        return context?.let { context ->
            AsyncSwitch(context, null).apply {
                id = R.id.primaryPrinterSwitch
                onSwitchRequested = { switchChecked, onSuccess, onError ->
                    val entity = getTag(R.id.dataTableTag)
                    when {
                        // For example, turning on row B calls setAsPrimary(B), and the provider's
                        // success flag picks onSuccess or onError.
                        entity is PrinterEntity && switchChecked -> {
                            ecrModel.printerProvider.setAsPrimary(entity) { success ->
                                if (success)
                                    onSuccess()
                                else
                                    onError()
                            }
                        }
                        // unsetPrimaryPrinter receives no entity, so turning off any row asks the
                        // provider to clear the primary printer it keeps.
                        entity is PrinterEntity -> {
                            ecrModel.printerProvider.unsetPrimaryPrinter { success ->
                                if (success)
                                    onSuccess()
                                else
                                    onError()
                            }
                        }
                        else -> {
                            // Reached when the tag holds no PrinterEntity, for instance on a
                            // switch not yet bound to a row.
                            onError()
                            Snack.build(context).setBackgroundColor(Snack.COLOR_ERROR)
                                    .setText(context.getString(R.string.error_unknown))
                        }
                    }
                }
            }
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        context?.let { ctx ->
            if (shouldBroadcastIntent) {
                // The primary printer is checked at dismissal time, so toggling to B and back off
                // leaves none set, and the user gets the warning instead of the broadcast.
                if (ecrModel.printerProvider.getPrimaryPrinter() == null) {
                    Snack.build(ctx).setBackgroundColor(Snack.COLOR_WARNING)
                            .setText(ctx.getString(R.string.error_no_primary_printer))
                            .show()
                } else {
                    Log.i(TAG, "Broadcasting on complete intent from select primary printer dialog")
                    onCompleteIntent?.let {
                        LocalBroadcastManager.getInstance(ctx).sendBroadcast(it)
                    }
                }
            }
        }
        // The base dismissal runs after the broadcast decision, whichever branch was taken.
        super.onDismiss(dialog)
    }

    companion object {
        const val TAG = "SelectPrimaryPrinter"
    }

}
