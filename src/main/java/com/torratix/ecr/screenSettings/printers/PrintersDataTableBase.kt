/*
 * Defines the printer table's name and connection-type columns and holds the model reference that
 * subclasses use for their row actions.
 */
package com.torratix.ecr.screenSettings.printers

import android.content.Context
import android.util.AttributeSet
import com.torratix.ecr.R
import com.torratix.ecr.views.datatable.DataTable
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.entity.printer.PrinterEntity

open class PrintersDataTableBase : DataTable<PrinterEntity> {

    /**
     * Reassigning the model notifies the adapter, so existing rows are rebound against the new
     * one.
     */
    var ecrModel: Model? = null
        set(value) {
            field = value
            adapter.notifyDataSetChanged()
        }

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    /**
     * A null name shows as blank, and a missing connection type shows as "---".
     */
    override fun onCreateColumns() {
        super.onCreateColumns()

        addColumns(
            Column<PrinterEntity>(this, context.getString(R.string.label_printers_name))
                .text { it.name ?: "" },
            Column<PrinterEntity>(this, context.getString(R.string.settings_printers_printer_type))
                .text { it.getConnectionType()?.name ?: "---" }
        )
    }
}
