/*
 * Lets the user rename, reorder, delete and add table locations in a dialog. A LocationsDataTable
 * is bound to a TableLocationsViewModel, and its move, edit and delete callbacks and the add
 * button call the asynchronous tableLocation and table services in ecrModel's config. Each
 * location call shows the progress bar; its callback returns early if the view is gone, then hides
 * the bar, shows an error snack on failure and refreshes the table. The changes flag collects
 * whether anything was touched, and the close button reports it to the fragment set through
 * configure.
 */
package com.torratix.ecr.screenParkedReceipts

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import com.torratix.ecr.R
import com.torratix.ecr.extensions.setWindowAppearance
import com.torratix.ecr.fragments.BaseDialogFragment
import com.torratix.ecr.screenParkedReceipts.viewModels.TableLocationsViewModel
import com.torratix.ecr.views.PromptView
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecrmodel.config.entities.Table
import com.torratix.ecrmodel.entity.receipt.ReceiptAdapter
import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.FloatingActionButton

class TableLocationsManagementDialogFragment : BaseDialogFragment() {

    companion object {
        const val tag = "TableLocationManagement"
    }

    /**
     * Set to true by a move, when the edit prompt opens, when a delete passes the open-order check
     * and when an add succeeds; only the close button reads it.
     */
    var changes = false
    /**
     * Holds the most recently shown prompt; each new edit or add prompt replaces it.
     */
    private var prompt: PromptView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        setWindowAppearance()
        return inflater.inflate(R.layout.dialog_tablelocations_management, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Captured as non-null for the lambdas below; with no context, none of the table actions
        // or buttons are wired.
        val context = context ?: return

        val tableLocationsViewModel = TableLocationsViewModel(ecrModel)
        requireView().findViewById<LocationsDataTable>(R.id.tableLocationsDataTable).setViewModel(tableLocationsViewModel, this)

        requireView().findViewById<LocationsDataTable?>(R.id.tableLocationsDataTable)?.moveAction = {
            changes = true
        }

        requireView().findViewById<LocationsDataTable?>(R.id.tableLocationsDataTable)?.primaryAction = setPrimaryAction@{ row, item ->
            val tableLocationId = item.id ?: return@setPrimaryAction
            changes = true

            val title = context.getString(R.string.table_edit_location_name_prompt_title)
            // The first lambda shows the text it is given as an error snack; confirm receives the
            // entered name, which is saved with the item's current index.
            val prompt = PromptView(context, title, { editText ->
                Snack.build(context, dialog?.window)
                        .setText(editText)
                        .setAboveDialogFooterElements()
                        .setBackgroundColor(Snack.COLOR_ERROR)
                        .show()
            }, confirm = { value ->
                this.showProgressBar()
                ecrModel.configService.config.tableLocation.updateTableLocation(tableLocationId, value, item.index) { _, error ->
                    this.view ?: return@updateTableLocation
                    // The guard above drops results that arrive after the view is destroyed, where
                    // the requireView calls here would throw.
                    this.removeProgressBar()
                    error?.let {
                        Snack.build(context, dialog?.window)
                                .setText(context.resources.getString(R.string.error))
                                .setAboveDialogFooterElements()
                                .setBackgroundColor(Snack.COLOR_ERROR)
                                .show()
                    }

                    // Invalidates the table whether or not the update failed.
                    requireView().findViewById<LocationsDataTable>(R.id.tableLocationsDataTable).invalidate()
                }
            })
            this.prompt = prompt
            prompt.show(item.name)
        }

        requireView().findViewById<LocationsDataTable?>(R.id.tableLocationsDataTable)?.deleteAction = setDeleteAction@{ row, item ->
            val id = item.id ?: return@setDeleteAction

            // A location is deleted only if none of its tables has an open order; otherwise only a
            // snack is shown and nothing changes.
            val tables = ecrModel.configService.config.table.getLocationTables(id)
            if (!this.locationHasOrderOnTable(tables)) {
                changes = true
                // Each table deletion is started without waiting for it, and the location deletion
                // starts right after, not after these finish; a failed table deletion is only
                // logged and shown.
                tables.forEach {
                    val tableId = it.id ?: return@forEach
                    ecrModel.configService.config.table.deleteTable(tableId) { _, error ->
                        error?.let {
                            Log.e(tag, error.message.toString())
                            Snack.build(context, dialog?.window)
                                    .setText(context.resources.getString(R.string.error))
                                    .setAboveDialogFooterElements()
                                    .setBackgroundColor(Snack.COLOR_ERROR)
                                    .show()
                        }
                    }
                }


                // The progress bar covers only the location deletion, not the table deletions
                // above.
                this.showProgressBar()
                ecrModel.configService.config.tableLocation.deleteTableLocation(id) { _, error ->
                    this.view ?: return@deleteTableLocation
                    this.removeProgressBar()
                    error?.let {
                        Log.e(tag, error.message.toString())
                        Snack.build(context, dialog?.window)
                                .setText(context.resources.getString(R.string.error))
                                .setAboveDialogFooterElements()
                                .setBackgroundColor(Snack.COLOR_ERROR)
                                .show()
                    }

                    // Runs even when the deletion failed, so indexes are recomputed and the table
                    // rebuilt either way.
                    this.updateIndexesAndRefresh()
                }
            } else {
                Snack.build(context, dialog?.window)
                        .setText(context.getString(R.string.table_location_delete_error_msg))
                        .setBackgroundColor(Snack.COLOR_ERROR)
                        .setAboveDialogFooterElements()
                        .setTextCentered()
                        .show()
            }
        }

        this.setupCloseButton()
        this.setupAddFloatingButton()
    }

    internal fun showProgressBar() {
        requireView().findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.VISIBLE
    }

    internal fun removeProgressBar() {
        requireView().findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
    }

    // True if any of the given tables has an open table order
    private fun locationHasOrderOnTable(tables: List<Table>): Boolean {
        var hasOrder = false
        // Every table is compared with every open order, with no early exit; orders without a
        // receiptTableId are skipped. For tables with ids 1 and 2 and orders whose table ids are
        // null and 2, only the match on 2 counts, so the result is true.
        val tableOrders = ReceiptAdapter().findAllTableOrders()
        tables.forEach {
            tableOrders.forEach { receiptEntity ->
                receiptEntity.receiptTableId?.let { tableId ->
                    if (it.id == tableId) {
                        hasOrder = true
                    }
                }
            }

        }

        return hasOrder
    }

    private fun setupCloseButton() {
        requireView().findViewById<MaterialButton?>(R.id.confirmButton)?.setOnClickListener {
            (targetFragment as? TableLocationsManagementDialogFragmentDelegate)?.dialogDidDismiss(changes)
            dismiss()
        }
    }

    private fun setupAddFloatingButton() {
        requireView().findViewById<FloatingActionButton?>(R.id.addFloatingButton)?.setOnClickListener {
            showNewTablePrompt()
        }
    }

    private fun showNewTablePrompt() {
        // A detached fragment opens no prompt.
        val context = this.context ?: return
        val title = context.resources.getString(R.string.table_locations_name_prompt_title)
        val prompt = PromptView(context, title, { editText ->
            Snack.build(context, dialog?.window)
                    .setText(editText)
                    .setAboveDialogFooterElements()
                    .setBackgroundColor(Snack.COLOR_ERROR)
                    .show()
        }, confirm = { value ->
            this@TableLocationsManagementDialogFragment.showProgressBar()
            ecrModel.configService.config.tableLocation.addTableLocation(value) { tableLocation, error ->
                view ?: return@addTableLocation
                removeProgressBar()

                error?.let {
                    Snack.build(context, dialog?.window)
                            .setText(context.getString(R.string.error))
                            .setAboveDialogFooterElements()
                            .setBackgroundColor(Snack.COLOR_ERROR)
                            .show()
                } ?: run {
                    // Only a successful add sets changes; a failed one still refreshes below.
                    changes = true
                }
                this@TableLocationsManagementDialogFragment.updateIndexesAndRefresh()
            }
        })
        this.prompt = prompt
        prompt.show()
    }

    internal fun updateIndexesAndRefresh() {
        (requireView().findViewById<LocationsDataTable?>(R.id.tableLocationsDataTable)?.viewModel as? TableLocationsViewModel)?.updateIndexes {
            this.view?.findViewById<LocationsDataTable?>(R.id.tableLocationsDataTable)?.invalidate()
        }
        // A new view model is bound at once, without waiting for the renumbering above to finish.
        val tableLocationsViewModel = TableLocationsViewModel(ecrModel)
        requireView().findViewById<LocationsDataTable>(R.id.tableLocationsDataTable).setViewModel(tableLocationsViewModel, this)
    }

    fun configure(delegate: Fragment) {
        // The delegate is stored as the target fragment with request code 0; the close button
        // casts it back to report changes.
        this.setTargetFragment(delegate, 0)
    }

    override fun onResume() {
        super.onResume()

        // Sizing is applied only while attached to a context.
        context ?: return
        setDefaultDialogSizing()
    }
}
