/*
 * Shows a table of currency configurations, one row per CurrencyConfigObject, with columns for the
 * currency's label and symbol, its exchange rate, the time that rate was last changed, and an
 * actions column. Cell text comes from column lambdas that read ecrModel and dateFormatter each
 * time a row is drawn, so both can be assigned after construction. Assigning ecrModel refreshes
 * the adapter. Edit and delete actions appear only when the model's user service grants
 * WRITE_CURRENCIES, and they forward to the primaryAction and deleteAction callbacks set by the
 * host. Each of the three view constructors installs the same columns and actions.
 */
package com.torratix.ecr.screenSettings.currencies

import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.torratix.ecr.R
import com.torratix.ecr.formatters.DateFormatter
import com.torratix.ecr.formatters.PriceFormatter
import com.torratix.ecr.views.datatable.DataTable
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.currency.CurrencyConfigObject
import java.util.Date

class CurrenciesDataTable : DataTable<CurrencyConfigObject> {

    /**
     * Source of the currency lookup and the permission check. While it is null, currency cells
     * resolve no currency and no row actions are offered.
     */
    var ecrModel: Model? = null
        set(value) {
            field = value
            // Rebinds the rows so that currency labels and the permission-gated actions are
            // recomputed against the new model.
            adapter.notifyDataSetChanged()
        }

    var priceFormatter: PriceFormatter? = null
    var dateFormatter: DateFormatter? = null

    /**
     * Called by the edit action and read only when that action fires, so it can be set late, and a
     * null value makes the button do nothing.
     */
    var primaryAction: ((view: View, item: CurrencyConfigObject) -> Unit)? = null
    /**
     * Called by the delete action under the same rules as primaryAction.
     */
    var deleteAction: ((view: View, item: CurrencyConfigObject) -> Unit)? = null


    /**
     * Constructor for creating the view in code. The two constructors below repeat this setup for
     * XML inflation, so any change to the columns or actions must be made in all three.
     */
    @Suppress("UNUSED")
    constructor(context: Context) : super(context) {

        // In the rate column, stripTrailingZeros turns 1.2500 into 1.25 and 100 into 1E+2, which
        // toPlainString prints as 100; a null rate gives an empty cell. The updated column passes
        // the time to Date as epoch milliseconds and stays blank if the time or dateFormatter is
        // null.
        addColumns(
            Column<CurrencyConfigObject>(context.getString(R.string.settings_currencies_currency)).text {row ->
                val symbol = row.code
                // The lookup runs only when the row has a code and the model exposes a currencies
                // manager; otherwise currency stays null.
                val currency = if(symbol != null && ecrModel?.currenciesManager != null){
                    ecrModel?.currenciesManager?.getFromCode(symbol)
                } else null

                "${currency?.getLabel(context.resources)} — ${currency?.symbol}" },
            Column<CurrencyConfigObject>(context.getString(R.string.settings_currencies_exchange_rate)).text { row -> row.exchangeRate?.stripTrailingZeros()?.toPlainString() ?: "" },
            Column<CurrencyConfigObject>(context.getString(R.string.settings_currencies_updated)).text { row -> row.exchangeRateModTime?.let { dateFormatter?.formatShortDateTime(context, Date(it)) } ?: "" },
            ActionsColumn()
        )

        // Builds a new list on every call, so the permission is checked at that moment rather than
        // once at construction.
        adapter.setOnSetRowActions { _, _ ->
            val actions = mutableListOf<RowAction<CurrencyConfigObject>>()
            // Comparing with true treats a missing model or user service the same as a denied
            // permission, which leaves the action list empty.
            if (ecrModel?.userService?.currentUserHasPermission("WRITE_CURRENCIES") == true) {
                actions.add(RowAction(context.getString(R.string.button_edit), null, action = { view, item -> primaryAction?.invoke(view, item) }))
                actions.add(RowAction(context.getString(R.string.button_delete), null, action = { view, item -> deleteAction?.invoke(view, item) }))
            }
            return@setOnSetRowActions actions
        }
    }

    /**
     * Constructor used for XML inflation, with the same setup as above.
     */
    @Suppress("UNUSED")
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {

        addColumns(
            Column<CurrencyConfigObject>(context.getString(R.string.settings_currencies_currency)).text {row ->
                val symbol = row.code
                val currency = if(symbol != null && ecrModel?.currenciesManager != null){
                    ecrModel?.currenciesManager?.getFromCode(symbol)
                } else null

                "${currency?.getLabel(context.resources)} — ${currency?.symbol}" },
            Column<CurrencyConfigObject>(context.getString(R.string.settings_currencies_exchange_rate)).text { row -> row.exchangeRate?.stripTrailingZeros()?.toPlainString() ?: "" },
            Column<CurrencyConfigObject>(context.getString(R.string.settings_currencies_updated)).text { row -> row.exchangeRateModTime?.let { dateFormatter?.formatShortDateTime(context, Date(it)) } ?: "" },
            ActionsColumn()
        )

        adapter.setOnSetRowActions { _, _ ->
            val actions = mutableListOf<RowAction<CurrencyConfigObject>>()
            if (ecrModel?.userService?.currentUserHasPermission("WRITE_CURRENCIES") == true) {
                actions.add(RowAction(context.getString(R.string.button_edit), null, action = { view, item -> primaryAction?.invoke(view, item) }))
                actions.add(RowAction(context.getString(R.string.button_delete), null, action = { view, item -> deleteAction?.invoke(view, item) }))
            }
            return@setOnSetRowActions actions
        }
    }

    /**
     * Constructor for XML inflation with a default style attribute, with the same setup as above.
     */
    @Suppress("UNUSED")
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {

        addColumns(
            Column<CurrencyConfigObject>(context.getString(R.string.settings_currencies_currency)).text {row ->
                val symbol = row.code
                val currency = if(symbol != null && ecrModel?.currenciesManager != null){
                    ecrModel?.currenciesManager?.getFromCode(symbol)
                } else null

                "${currency?.getLabel(context.resources)} — ${currency?.symbol}" },
            Column<CurrencyConfigObject>(context.getString(R.string.settings_currencies_exchange_rate)).text { row -> row.exchangeRate?.stripTrailingZeros()?.toPlainString() ?: "" },
            Column<CurrencyConfigObject>(context.getString(R.string.settings_currencies_updated)).text { row -> row.exchangeRateModTime?.let { dateFormatter?.formatShortDateTime(context, Date(it)) } ?: "" },
            ActionsColumn()
        )

        adapter.setOnSetRowActions { _, _ ->
            val actions = mutableListOf<RowAction<CurrencyConfigObject>>()
            if (ecrModel?.userService?.currentUserHasPermission("WRITE_CURRENCIES") == true) {
                actions.add(RowAction(context.getString(R.string.button_edit), null, action = { view, item -> primaryAction?.invoke(view, item) }))
                actions.add(RowAction(context.getString(R.string.button_delete), null, action = { view, item -> deleteAction?.invoke(view, item) }))
            }
            return@setOnSetRowActions actions
        }
    }

    companion object {
        /**
         * Tag string holding this class's name.
         */
        const val TAG = "CurrenciesDataTable"
    }
}
