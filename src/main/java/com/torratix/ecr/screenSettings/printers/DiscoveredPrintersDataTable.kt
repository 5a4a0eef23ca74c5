/*
 * A printer table that puts one extra untitled column in front of the columns defined by
 * PrintersDataTableBase.
 */
package com.torratix.ecr.screenSettings.printers

import android.content.Context
import android.util.AttributeSet
import com.torratix.ecr.views.datatable.DataTable

class DiscoveredPrintersDataTable : PrintersDataTableBase {

    companion object {
        const val TAG = "PrintersDataTable"
    }

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    override fun onCreateColumns() {
        // The column is added before calling the base, so it comes ahead of the base columns, with
        // weight 0.15.
        addColumn(DataTable.Column(this, "").apply {
            weight = 0.15f
        })
        super.onCreateColumns()
    }
}
