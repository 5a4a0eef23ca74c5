package com.torratix.ecr.screenStatistics.shiftReport

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.torratix.ecr.R
import com.torratix.ecr.formatters.PriceFormatter
import com.torratix.ecr.screenStatistics.shiftReport.dataTablesAndViewModels.ProductsReportDataTable
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.reports.ShiftProductReport
import com.google.android.material.textview.MaterialTextView
import java.math.BigDecimal

/**
 *  ProductGroupReportAdapter Adapter purpose - will contain a list of groups each containing a list of products.
 *  Each group will have a group header containing the group name
 *  Each product will be listed in the group under a specific group
 *  Each group will have a separate "footer row" containing the sum of the quantity and gross values of all the products within the group.
 */

class ProductsGroupReportAdapter(
        private val _priceFormatter: PriceFormatter,
        private val _ecrModel: Model,
        private val productGroupStatistics: List<Pair<String, List<ShiftProductReport>>>): RecyclerView.Adapter<ProductsGroupReportAdapter.ViewHolder>() {

    companion object {
        const val TAG = "ProductsReportAdapter"
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.view_data_table_product_shift_report, parent, false)

        // Each holder's data table gets the formatter and model once at creation, so binding only
        // has to supply the footer row and the product list.
        return ViewHolder(view).apply {
            productsDataTable.priceFormatter = _priceFormatter
            productsDataTable.ecrModel = _ecrModel
        }
    }

    override fun getItemCount(): Int = productGroupStatistics.count()

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val products = productGroupStatistics[position]
        val group = products.second
        val groupName: String? = products.first
        // Group totals start at zero, so an empty group gets a footer of zero quantity and zero
        // gross.
        var sumRestGross = BigDecimal.ZERO
        var sumQuantity = BigDecimal.ZERO

        products.second.run {
            forEach { productReport ->
                sumRestGross = (sumRestGross.add(productReport.grossProductSum))
                sumQuantity = (sumQuantity.add(productReport.quantity))
            }
        }

        // The footer is a synthetic report row; groupName is non-null from the Pair type, so the
        // "total" fallback is never taken.
        val groupSum = ShiftProductReport(
                productName = if (groupName == null) "total" else groupName,
                quantity = sumQuantity,
                grossProductSum = sumRestGross,
                productGroup = groupName ?: "")

        // the default group is shown without a header
        holder.productGroupName.apply {
            // Compared against the localized string, so the default group hides its header only
            // when its name matches the current locale's resource text.
            if (groupName.equals(holder.itemView.context.getString(R.string.product_group_default_group))){
                visibility = View.GONE
            } else {
                // Visibility is reset on every bind because recycled holders may still carry GONE
                // from a default group.
                visibility = View.VISIBLE
                text = groupName
            }
        }

        holder.productsDataTable.apply {
            // The footer is set before the rows are submitted, so the table already holds this
            // group's totals when the list arrives.
            footerRowEntity = groupSum
            adapter.submitAnyList(group)
        }
    }



    inner class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        val productsDataTable = itemView.findViewById(R.id.dataTableProductsReport) as ProductsReportDataTable

        // header showing the group name
        val productGroupName: TextView = itemView.findViewById<MaterialTextView>(R.id.groupName)
    }
}
