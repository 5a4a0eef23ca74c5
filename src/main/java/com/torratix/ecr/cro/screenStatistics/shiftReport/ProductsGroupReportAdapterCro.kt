/*
 * Adapts a list of (group name, products) pairs into RecyclerView rows, each holding a group
 * header and a ProductsReportDataTableCRO. Settings common to all rows are pushed into the table
 * when a holder is created. Binding computes a per-group total row and submits the group's
 * products. Rows are indexed straight by position into the list.
 */
package com.torratix.ecr.cro.screenStatistics.shiftReport

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.torratix.ecr.R
import com.torratix.ecr.cro.screenStatistics.shiftReport.dataTablesAndViewModels.ProductsReportDataTableCRO
import com.torratix.ecr.formatters.PriceFormatter
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.reports.ShiftProductReport
import java.math.BigDecimal
import java.util.Date

class ProductsGroupReportAdapterCro(
    private val _priceFormatter: PriceFormatter,
    private val _ecrModel: Model,
    private val productGroupStatistics: List<Pair<String?, List<ShiftProductReport>>>,
    private val startDate: Date?,
    private val endDate: Date?
) :
    RecyclerView.Adapter<ProductsGroupReportAdapterCro.ViewHolder>() {
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val productsDataTable: ProductsReportDataTableCRO =
            itemView.findViewById(com.torratix.ecr.cro.R.id.dataTableProductsReport)
        val productGroupName: TextView = itemView.findViewById(com.torratix.ecr.cro.R.id.groupName)
    }

    public override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val context = parent.context
        val inflater = LayoutInflater.from(context)
        val contactView = inflater.inflate(
            R.layout.view_data_table_product_shift_report,
            parent, false
        )

        // Formatter, model and dates are fixed for the adapter's lifetime, so they are set once
        // per holder here instead of on every bind.
        val viewHolder = ViewHolder(contactView)
        viewHolder.productsDataTable.priceFormatter = _priceFormatter
        viewHolder.productsDataTable.ecrModel = _ecrModel
        viewHolder.productsDataTable.startDate = startDate
        viewHolder.productsDataTable.endDate = endDate
        return viewHolder
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val listOfProductsReportPerGroup = productGroupStatistics[position]
        val listOfProducts = listOfProductsReportPerGroup.second
        val productGroupName = listOfProductsReportPerGroup.first

        // Sums gross amounts and quantities over the group; for example, products of 10.50 x2 and
        // 4.50 x1 give a footer of 15.00 and 3, and an empty group gives zeros.
        var salesAmount = BigDecimal.ZERO
        var quantitySize = BigDecimal.ZERO
        listOfProducts.forEach {
            salesAmount = salesAmount.add(it.grossProductSum)
            quantitySize = quantitySize.add(it.quantity)
        }

        // A null group name shows as "total" in the footer row and as an empty product group.
        val sumForAll = ShiftProductReport(
            productGroupName ?: "total",
            quantitySize,
            salesAmount,
            productGroup = productGroupName ?: ""
        )

        // A null name never matches, so its header stays visible with empty text.
        if (productGroupName.equals(
                viewHolder.itemView.context.getString(R.string.product_group_default_group),
                false
            )
        )
            // A hidden header keeps its old text here; the other branch makes it VISIBLE again
            // when a recycled view is reused.
            viewHolder.productGroupName.visibility = View.GONE
        else {
            viewHolder.productGroupName.visibility = View.VISIBLE
            viewHolder.productGroupName.text = productGroupName
        }
        viewHolder.productsDataTable.footerRowEntity = sumForAll
        viewHolder.productsDataTable.adapter.submitAnyList(listOfProducts)
    }

    override fun getItemCount(): Int {
        // The row count is the number of groups, not of products.
        return productGroupStatistics.size
    }

    companion object {
        const val TAG = "ProductsReportAdapter"
    }
}
