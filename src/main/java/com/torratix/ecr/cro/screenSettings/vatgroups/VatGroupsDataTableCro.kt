/*
 * Shows VAT entries as a table with columns for label, rate as a percentage, active state as a
 * checkmark, and a per-row actions column. All three constructors repeat the same column and
 * row-action setup, so a change to one must be copied into the other two. The table does not
 * change a row's active state itself. Choosing the row action hands the view and entry to
 * activateAction, which the owner supplies. Assigning ecrModel makes the adapter redraw every row.
 */
package com.torratix.ecr.cro.screenSettings.vatgroups

import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.View
import com.torratix.ecr.R
import com.torratix.ecr.views.CheckmarkField
import com.torratix.ecr.views.datatable.DataTable
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.config.entities.VAT
import com.torratix.ecr.formatters.NumberFormatter
import java.math.BigDecimal
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols

class VatGroupsDataTableCro : DataTable<VAT> {

    companion object {
        const val TAG = "VatGroupsDataTable"
    }

    /**
     * Called with the tapped view and its VAT entry when the row's single action is chosen; while
     * null, choosing the action does nothing.
     */
    var activateAction: ((View, VAT) -> Unit)? = null

    /**
     * Used when the table is built in code; the two constructors below do the same setup for
     * layout inflation.
     */
    constructor(context: Context) : super(context) {
        addColumns(
            Column(this, context.getString(R.string.vat_group)).text { it.label.toString() },
            Column(this, context.getString(R.string.vat_rate)).text {
                // Rate is stored as a fraction and shown as a percentage
                val defaultDecimalFormat = DecimalFormatSymbols()
                // The separators are fixed here, so rates show a comma decimal point whatever the
                // device locale is.
                defaultDecimalFormat.groupingSeparator = '.'
                defaultDecimalFormat.decimalSeparator = ','
                // The minus sign is replaced only on versions strictly after Q; on Q and earlier
                // the locale's own minus sign stays.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                    defaultDecimalFormat.minusSign = '-'
                }
                    // A positive rate goes through the "##.00" pattern, which always shows two
                    // fraction digits: 0.2 becomes 20 and shows as "20,00 %", and 0.055 becomes
                    // 5.5 and shows as "5,50 %". A zero or negative rate skips the pattern and
                    // uses BigDecimal's own text with a dot, so 0 shows as "0 %".
                    if ((it.rate?:BigDecimal(0)) > BigDecimal("0")) {
                        DecimalFormat("##.00", defaultDecimalFormat).format(it.rate?.multiply(
                            BigDecimal(100)
                        )).toString() + " %"
                    }
                    else {
                        it.rate?.multiply(BigDecimal(100)).toString() + " %"
                    }
            },
            Column(this, context.getString(R.string.vat_label_state_active)).view {
                // The icon view is created once per cell. onViewUpdate then sets it from the row's
                // active flag each time the row is bound, and the `!!` requires the row to be
                // non-null.
                CheckmarkField.createActionIconView(context)
            }.onViewUpdate { view, it, _ ->
                CheckmarkField.updateCheckMarkView(context, view, it!!.active, isUsingXIcon = true)
            },
            ActionsColumn(this)
        )

        // Actions are rebuilt for each bound row, so the label follows the row's current active
        // state through toggleActionOption.
        adapter.setOnSetRowActions { _, vatGroup ->
            mutableListOf<RowAction<VAT>>().also {
                it.add(RowAction(toggleActionOption(vatGroup), null, action = { view, g ->
                    activateAction?.invoke(view, g)
                    Unit
                }))
            }
        }
    }

    /**
     * Same setup as the code-only constructor, used when the table is inflated from XML
     * attributes.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        addColumns(
            Column(this, context.getString(R.string.vat_group)).text { it.label.toString() },
            Column(this, context.getString(R.string.vat_rate)).text {
                val defaultDecimalFormat = DecimalFormatSymbols()
                defaultDecimalFormat.groupingSeparator = '.'
                defaultDecimalFormat.decimalSeparator = ','
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                    defaultDecimalFormat.minusSign = '-'
                }
                if ((it.rate?:BigDecimal(0)) > BigDecimal("0")) {
                    DecimalFormat("##.00", defaultDecimalFormat).format(it.rate?.multiply(
                        BigDecimal(100)
                    )).toString() + " %"
                }
                else {
                    it.rate?.multiply(BigDecimal(100)).toString() + " %"
                }
            },
            Column(this, context.getString(R.string.vat_label_state_active)).view {
                CheckmarkField.createActionIconView(context)
            }.onViewUpdate { view, it, _ ->
                CheckmarkField.updateCheckMarkView(context, view, it!!.active, isUsingXIcon = true)
            },
            ActionsColumn(this)
        )

        adapter.setOnSetRowActions { _, vatGroup ->
            mutableListOf<RowAction<VAT>>().also {
                it.add(RowAction(toggleActionOption(vatGroup), null, action = { view, g ->
                    activateAction?.invoke(view, g)
                    Unit
                }))
            }
        }
    }

    /**
     * Same setup again, for inflation with an explicit default style.
     */
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        addColumns(
            Column(this, context.getString(R.string.vat_group)).text { it.label.toString() },
            Column(this, context.getString(R.string.vat_rate)).text {
                val defaultDecimalFormat = DecimalFormatSymbols()
                defaultDecimalFormat.groupingSeparator = '.'
                defaultDecimalFormat.decimalSeparator = ','
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                    defaultDecimalFormat.minusSign = '-'
                }
                if ((it.rate?:BigDecimal(0)) > BigDecimal("0")) {
                    DecimalFormat("##.00", defaultDecimalFormat).format(it.rate?.multiply(
                        BigDecimal(100)
                    )).toString() + " %"
                }
                else {
                    it.rate?.multiply(BigDecimal(100)).toString() + " %"
                }
            },
            Column(this, context.getString(R.string.vat_label_state_active)).view {
                CheckmarkField.createActionIconView(context)
            }.onViewUpdate { view, it, _ ->
                CheckmarkField.updateCheckMarkView(context, view, it!!.active, isUsingXIcon = true)
            },
            ActionsColumn(this)
        )

        adapter.setOnSetRowActions { _, vatGroup ->
            mutableListOf<RowAction<VAT>>().also {
                it.add(RowAction(toggleActionOption(vatGroup), null, action = { view, g ->
                    activateAction?.invoke(view, g)
                    Unit
                }))
            }
        }
    }

    /**
     * Only an entry whose active is exactly true gets the deactivate label; a null entry, or one
     * with active false or null, gets the activate label.
     */
    private fun toggleActionOption(vat: VAT?): String
            = if (vat?.active == true) context.getString(R.string.button_deactivate) else context.getString(R.string.button_activate)

    var ecrModel: Model? = null
        set(data) {
            // The adapter is notified after every assignment, including null or the same model, so
            // all rows are redrawn each time.
            field = data
            adapter.notifyDataSetChanged()
        }

    var numberFormatter: NumberFormatter? = null

    var primaryAction: ((view: View, vat: VAT) -> Unit)? = null
}
