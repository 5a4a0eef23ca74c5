/*
 * Adds a year rule to the warehouse document date filter: before the base filter runs, the picked
 * range is checked, and a range whose start year lies before 2023 while its end year is 2023 or
 * later is rejected with an error snack instead of being applied.
 */
package com.torratix.ecr.cro.screenWarehouse.warehouseDocument

import android.content.Context
import com.torratix.ecr.MainActivity
import com.torratix.ecr.cro.R
import com.torratix.ecr.formatters.DateFormatter
import com.torratix.ecr.screenWarehouse.warehouseDocument.WarehouseDocumentDataTable
import com.torratix.ecr.screenWarehouse.warehouseDocument.WarehouseDocumentDateFilter
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecrmodel.entity.warehousedocument.WarehouseDocumentType
import com.google.android.material.button.MaterialButton
import java.text.SimpleDateFormat
import java.util.Locale

class WarehouseDocumentDateFilterCro(
    dataTableWarehouseDocuments: WarehouseDocumentDataTable,
    val context: Context,
    val activity: MainActivity,
    filterFrom: MaterialButton,
    filterTo: MaterialButton,
    dateFormatter: DateFormatter,
    type: WarehouseDocumentType
) : WarehouseDocumentDateFilter(
    dataTableWarehouseDocuments,
    context,
    activity,
    filterFrom,
    filterTo,
    dateFormatter,
    type
) {
    private val yearFilter2023 = 2023

    override fun applyFilter() {
        // A true result stops the filter, e.g. 2022-12-01 to 2023-01-15 gives years 2022 and 2023
        // and is rejected, while 2021 to 2022 passes on to the base filter.
        if (checkValidFilterRange()) {
            showErrorSnack(context.getString(R.string.invalid_date_filter))
        } else {
            super.applyFilter()
        }
    }

    // Returns true when the selected range starts before 2023 and ends in 2023 or later
    private fun checkValidFilterRange(): Boolean {
        // Only the years are compared, formatted to strings and parsed back to Int.
        val format = SimpleDateFormat("yyyy", Locale.getDefault())
        val startYear = format.format(filterDateRangePicker.startDate)
        val endYear = format.format(filterDateRangePicker.endDate)
        return if (startYear != endYear && startYear.toInt() < yearFilter2023) {
            endYear.toInt() >= yearFilter2023
        } else {
            false
        }
    }

    private fun showErrorSnack(errorMessage: String) {
        Snack.build(context, activity.window)
            .setText(errorMessage)
            .setBackgroundColor(Snack.COLOR_ERROR)
            .setAboveDialogFooterElements()
            .show()
    }
}
