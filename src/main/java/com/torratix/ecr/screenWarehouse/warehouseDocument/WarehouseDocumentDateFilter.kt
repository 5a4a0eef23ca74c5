/*
 * Builds a BSON query that limits warehouse documents of one type to a date range chosen with two
 * buttons, and hands that query to the document table as a fresh view model. The picker's
 * startDate and endDate are the shared state: the query and both button labels read them.
 * initialize first applies the query with whatever range the picker starts with, then wires the
 * buttons. After that, each range the picker reports relabels the buttons and rebuilds the query.
 */
package com.torratix.ecr.screenWarehouse.warehouseDocument

import android.content.Context
import com.torratix.ecr.MainActivity
import com.torratix.ecr.R
import com.torratix.ecr.formatters.DateFormatter
import com.torratix.ecr.utils.DateRangePicker
import com.torratix.ecrmodel.entity.warehousedocument.WarehouseDocumentType
import com.google.android.material.button.MaterialButton
import org.bson.Document

open class WarehouseDocumentDateFilter(
    private val dataTableWarehouseDocuments: WarehouseDocumentDataTable,
    private val context: Context,
    private val activity: MainActivity,
    private val filterFrom: MaterialButton,
    private val filterTo: MaterialButton,
    private val dateFormatter: DateFormatter,
    private val type: WarehouseDocumentType
) {
    /**
     * Holds the current range; every query and label is derived from its startDate and endDate.
     */
    val filterDateRangePicker = DateRangePicker(R.style.ECRDesign_datepicker)

    fun initialize() {
        // The first query and labels use the picker's initial dates; the click handlers are
        // attached only afterwards.
        initDateFilter()
        initDateRangePicker()
    }

    private fun initDateFilter() {
        applyFilter()
        updateDateFilterView()
    }

    private fun initDateRangePicker() {
        // Fires after the user picks a date; labels are refreshed before the table is reloaded
        // with the new range.
        filterDateRangePicker.onDateRangeSet = {
            updateDateFilterView()
            applyFilter()
        }
        filterFrom.setOnClickListener {
            filterDateRangePicker.pickStartDate(activity)
        }
        filterTo.setOnClickListener {
            filterDateRangePicker.pickEndDate(activity)
        }
    }

    /**
     * Open so subclasses can change how the query is applied.
     */
    open fun applyFilter() {
        val byDatesFilter = getByDatesFilter()
        // Without a lifecycle owner no new view model is set, so the table keeps its previous
        // data, though it is still refreshed and scrolled.
        dataTableWarehouseDocuments.lifecycleOwner?.let {
            dataTableWarehouseDocuments.setViewModel(WarehouseDocumentViewModel(type, byDatesFilter), it)
        }
        updateDataTable()
    }

    // Documents of this type that are not deleted (or have no deleted flag), dated within the picked range
    private fun getByDatesFilter(): Document {
        // The start date is inclusive ($gte) and the end date exclusive ($lt), so a document dated
        // exactly at endDate is left out; the $or matches both an explicit false and an absent
        // deleted field.
        return Document()
            .append("warehouseDocumentType", type.name)
            .append("\$or", arrayListOf(
                Document("deleted", false),
                Document("deleted", Document("\$exists", false))
                )
            )
            .append(
                "warehouseDocumentDate",
                Document()
                    .append("\$gte", filterDateRangePicker.startDate)
                    .append("\$lt", filterDateRangePicker.endDate)
            )
    }

    private fun updateDataTable() {
        dataTableWarehouseDocuments.adapter.notifyDataSetChanged()
        // Returns the list to its top so a changed result set is not shown from an old scroll
        // position.
        dataTableWarehouseDocuments.scrollToStart()
    }

    private fun updateDateFilterView() {
        val dateFrom = dateFormatter.formatShortDate(context, filterDateRangePicker.startDate)
        val dateTo = dateFormatter.formatShortDate(context, filterDateRangePicker.endDate)

        filterFrom.text = context.getString(R.string.filter_from_with_value, dateFrom)
        filterTo.text = context.getString(R.string.filter_to_with_value, dateTo)
    }
}
