/*
 * Extends the base printers table with a primary-printer checkmark column and per-row actions.
 * Test print is offered on every row, while set-as-primary and delete are offered only to users
 * holding WRITE_PRINTERS. Those two actions go through ecrModel, set on the base class, and its
 * printer provider, and the table calls invalidate() once the provider's callback runs. Deletion
 * waits for confirmation in a ConfirmDeleteDialog and shows a success snack afterwards. The
 * model-backed actions do nothing when ecrModel or its printer provider is null.
 */
package com.torratix.ecr.screenSettings.printers

import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.torratix.ecr.R
import com.torratix.ecr.print.PrintingBroadcasts
import com.torratix.ecr.views.CheckmarkField
import com.torratix.ecr.views.ConfirmDeleteDialog
import com.torratix.ecr.views.datatable.DataTable
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecrmodel.entity.printer.PrinterEntity

class PrintersDataTable : PrintersDataTableBase {

    var editPrinter: ((view: View, entity: PrinterEntity) -> Unit)? = null

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    companion object {
        const val TAG = "PrintersDataTable"
    }

    /**
     * The base setup runs first, so the name and type columns come before the checkmark and
     * actions columns.
     */
    override fun onCreateColumns() {
        super.onCreateColumns()

        addColumns(
            DataTable.Column<PrinterEntity>(this, context.getString(R.string.settings_printers_primary))
                .view { CheckmarkField.createActionIconView(context) }
                .onViewUpdate { view, entity, _ ->
                    CheckmarkField.updateCheckMarkView(
                        context = context,
                        view = view,
                        isChecked = entity.isPrimary,
                        isUsingXIcon = false
                    )
                },
             DataTable.ActionsColumn(this)
        )

        // The action list is rebuilt for each row from that row's entity. With no model or user
        // service, the permission lookup yields false, so only the test-print action is offered.
        adapter.setOnSetRowActions {_, entity ->
            mutableListOf<DataTable.RowAction<PrinterEntity>>().also { actions ->
                val userHasPermission = ecrModel?.userService?.currentUserHasPermission("WRITE_PRINTERS") ?: false

                actions.add(
                    DataTable.RowAction(context.getString(R.string.btn_test_print),
                    action = { _, item -> testPrint(item) })
                )

                if (userHasPermission) {
                    // A row that is already primary gets no set-primary action: with printers A
                    // (primary) and B, only B's row offers it.
                    if (!entity.isPrimary) {
                        actions.add(
                            DataTable.RowAction(context.getString(R.string.btn_set_primary),
                                action = { _, item -> setPrimaryPrinter(item) })
                        )
                    }
                    actions.add(
                        DataTable.RowAction(context.getString(R.string.button_delete),
                        action = { _, item -> deletePrinter(item) })
                    )
                }
            }
        }
    }

    private fun testPrint(entity: PrinterEntity) {
        context?.let { context -> PrintingBroadcasts.testPrint(context, entity) }
    }

    private fun setPrimaryPrinter(entity: PrinterEntity) {
        ecrModel?.printerProvider?.setAsPrimary(entity) { invalidate() }
    }

    private fun deletePrinter(printerEntity: PrinterEntity) {
        context?.let { context ->
            ConfirmDeleteDialog(context).apply {
                onConfirm = {
                    ecrModel?.printerProvider?.delete(printerEntity) {
                        // This is qualified so the snack uses the table's context rather than a
                        // context belonging to the dialog receiver of apply.
                        this@PrintersDataTable.context?.let { snackContext ->
                            Snack.build(snackContext)
                                .setBackgroundColor(Snack.COLOR_SUCCESS)
                                .setText(snackContext.getString(R.string.success_remove_printer))
                                .show()
                        }

                        invalidate()
                    }
                }
            }.show()
        }
    }

    /**
     * Opens an EditPrinterDialog for the given printer and hands it onComplete, which receives a
     * success flag and the resulting printer, possibly null.
     */
    private fun editPrinter(printerEntity: PrinterEntity, onComplete: (success: Boolean, printer: PrinterEntity?)->Unit) {
        if (context != null) {
            context?.let { context ->
                EditPrinterDialog(context, printer = printerEntity).apply {
                    this.onComplete = onComplete
                }.show()
            }
        }
    }
}
