/*
 * Shows VAT groups as a table with four columns: label, rate as a percentage, an active checkmark
 * and row actions. Each of the three constructors builds the same four columns and registers the
 * same row action provider, so a change to the layout must be made in all three. The single row
 * action takes its caption from the row's active flag and passes taps to activateAction, which the
 * owning screen sets. Assigning ecrModel redraws every row through the adapter.
 */
package com.torratix.ecr.screenSettings.vatgroups

import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.torratix.ecr.R
import com.torratix.ecr.formatters.NumberFormatter
import com.torratix.ecr.views.CheckmarkField
import com.torratix.ecr.views.datatable.DataTable
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.config.entities.VAT
import java.math.BigDecimal

class VatGroupsDataTable : DataTable<VAT> {

    /**
     * Replacing the model notifies the adapter, so the visible rows are bound again.
     */
    var ecrModel: Model? = null
        set(value) {
            field = value
            adapter.notifyDataSetChanged()
        }

    var numberFormatter: NumberFormatter? = null

    /**
     * Called with the tapped view and the row's VAT when the row action fires; while null, the
     * action still shows but does nothing.
     */
    var activateAction: ((View, VAT) -> Unit)? = null

    var primaryAction: ((View, VAT) -> Unit)? = null

    constructor(context: Context) : super(context) {
        // The rate column multiplies the stored rate by 100, so a rate of 0.19 renders as "19.00
        // %"; a null rate renders as "null %" through the string template.
        addColumns(

                Column<VAT>(this@VatGroupsDataTable, context.getString(R.string.vat_group))
                        .text { vat -> vat.label.toString() },

                Column<VAT>(this@VatGroupsDataTable, context.getString(R.string.vat_rate))
                        .text { vat -> "${vat.rate?.multiply(BigDecimal(100))} %" },

                Column<VAT>(this@VatGroupsDataTable, context.getString(R.string.vat_label_state_active))
                        .view { CheckmarkField.createActionIconView(context) }
                        .onViewUpdate { view, vat, _ ->
                            CheckmarkField.updateCheckMarkView(context, view, vat.active, true)
                        },

                ActionsColumn(this@VatGroupsDataTable)
        )

        // Builds a new list for each row, holding one action whose caption reflects that row's
        // current active state.
        adapter.setOnSetRowActions { _, vat ->
            mutableListOf<RowAction<VAT>>().apply {

                add(RowAction(toggleActionOption(vat), null) { view, obj ->
                    activateAction?.invoke(view, obj)
                })

            }
        }
    }

    /**
     * Same columns and row action as the one-argument constructor; this is the constructor used
     * when the table is inflated from a layout, as the fragment's layout does.
     */
    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
        addColumns(

                Column<VAT>(this@VatGroupsDataTable, context.getString(R.string.vat_group))
                        .text { vat -> vat.label.toString() },

                Column<VAT>(this@VatGroupsDataTable, context.getString(R.string.vat_rate))
                        .text { vat -> "${vat.rate?.multiply(BigDecimal(100))} %" },

                Column<VAT>(this@VatGroupsDataTable, context.getString(R.string.vat_label_state_active))
                        .view { CheckmarkField.createActionIconView(context) }
                        .onViewUpdate { view, vat, _ ->
                            CheckmarkField.updateCheckMarkView(context, view, vat.active, true)
                        },

                ActionsColumn(this@VatGroupsDataTable)

        )

        adapter.setOnSetRowActions { _, vat ->
            mutableListOf<RowAction<VAT>>().apply {

                add(RowAction(toggleActionOption(vat), null) { view, obj ->
                    activateAction?.invoke(view, obj)
                })

            }
        }
    }

    constructor(context: Context, attributeSet: AttributeSet, defStyleAttr: Int) : super(context, attributeSet, defStyleAttr) {
        addColumns(

                Column<VAT>(this@VatGroupsDataTable, context.getString(R.string.vat_group))
                        .text { vat -> vat.label.toString() },

                Column<VAT>(this@VatGroupsDataTable, context.getString(R.string.vat_rate))
                        .text { vat -> "${vat.rate?.multiply(BigDecimal(100))} %" },

                Column<VAT>(this@VatGroupsDataTable, context.getString(R.string.vat_label_state_active))
                        .view { CheckmarkField.createActionIconView(context) }
                        .onViewUpdate { view, vat, _ ->
                            CheckmarkField.updateCheckMarkView(context, view, vat.active, true)
                        },

                ActionsColumn(this@VatGroupsDataTable)

        )

        adapter.setOnSetRowActions { _, vat ->
            mutableListOf<RowAction<VAT>>().apply {

                add(RowAction(toggleActionOption(vat), null) { view, obj ->
                    activateAction?.invoke(view, obj)
                })

            }
        }
    }

    /**
     * Returns the deactivate caption only when the row is known to be active; a null row, or an
     * active flag that is null or false, yields the activate caption.
     */
    private fun toggleActionOption(vat: VAT?): String {
        return when {
            vat != null && vat.active == true -> context.getString(R.string.button_deactivate)
            else -> context.getString(R.string.button_activate)
        }
    }

    companion object {
        const val TAG = "VatGroupsDataTable"

    }

}
