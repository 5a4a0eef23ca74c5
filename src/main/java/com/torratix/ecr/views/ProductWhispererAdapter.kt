/*
 * Supplies rows and search filtering for a dropdown of catalog products. getView renders each row
 * as an optional bold product code followed by the name and price. The filter matches the query
 * against tempItems, a snapshot taken at construction. publishResults then clears the adapter and
 * refills it with the matches, so each search starts from the full snapshot and not from the
 * previous result.
 */
package com.torratix.ecr.views

import android.content.Context
import android.graphics.Typeface
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Filter
import android.widget.TextView
import com.torratix.ecr.MainActivity
import com.torratix.ecr.R
import com.torratix.ecrmodel.entity.catalogItem.ProductCatalogItemEntity

class ProductWhispererAdapter<T>(
    private val context: MainActivity,
    resource: Int,
    private val items: List<T>
) :
    ArrayAdapter<T>(context, resource, items) {
    /**
     * Copied once from items, so it keeps every product even after publishResults has cleared and
     * refilled the adapter.
     */
    var tempItems: ArrayList<T> = ArrayList(items)

    override fun getView(row: Int, convertedView: View?, parent: ViewGroup): View {
        var view = convertedView
        if (view == null) {
            view = (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(
                R.layout.holder_spinner_item,
                parent,
                false
            )
        }
        // Every item must be a ProductCatalogItemEntity, whatever T is, or this cast throws.
        val item = items[row] as ProductCatalogItemEntity

        // A null or blank code counts as absent, so a code of "  " gives a row of just "name
        // price" with no empty bold prefix.
        val code: String? = item.productCode.let { if (it?.isNotBlank() == true) it else null }
        val name = item.name
        // Uses priceWithFees, then the plain price, then an empty string when neither is set.
        val price = item.priceWithFees ?: item.price ?: ""

        val span = SpannableStringBuilder()
        if (code != null) {
            val codePart = SpannableString("$code  ").apply {
                // The bold style covers the whole code part, including its two trailing spaces.
                setSpan(StyleSpan(Typeface.BOLD), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            span.append(codePart)
        }
        span.append("$name $price")
        (view as TextView).text = span
        return view
    }

    override fun getFilter(): Filter = searchFilter

    private val searchFilter = object : Filter() {
        override fun performFiltering(constraint: CharSequence?): FilterResults {
            val queryResults = FilterResults()
            // A null or empty query returns the whole snapshot, which shows every product again.
            queryResults.values = if (constraint?.isNotEmpty() == true) {
                // Match on the item text with its price, or on the product code
                tempItems.filter {
                    val entity = it as ProductCatalogItemEntity
                    val price = entity.priceWithFees ?: entity.price
                    "$it $price".contains(constraint.toString(), ignoreCase = true) ||
                            entity.productCode?.contains(constraint.toString(), ignoreCase = true) == true
                }
            } else tempItems
            return queryResults
        }

        override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
            clear()
            // If there are no result values, the adapter stays empty after the clear above.
            val results = results?.values as ArrayList<T>?
            results?.forEach {
                add(it)
            }
            notifyDataSetChanged()
        }
    }
}
