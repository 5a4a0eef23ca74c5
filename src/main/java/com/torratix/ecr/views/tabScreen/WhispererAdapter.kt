/*
 * Backs a filterable dropdown of items of any type, each shown as its toString() text. getView
 * shows each item in a TextView inflated from the spinner item layout, reusing a recycled view
 * when one is passed in. The filter picks case-insensitive substring matches from the tempItems
 * snapshot, and publishResults replaces the adapter's contents with those matches.
 */
package com.torratix.ecr.views.tabScreen

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Filter
import android.widget.TextView

import com.torratix.ecr.R

open class WhispererAdapter<T>(private val context: Activity, resource: Int, private val items: List<T>) :
    ArrayAdapter<T>(context, resource, items) {

    /**
     * Copy of the full list taken at construction. Filtering always reads from this copy, so items
     * removed by clear() in publishResults can return on a later, wider query.
     */
    var tempItems: ArrayList<T> = ArrayList(items)

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

        val localConvertView = convertView ?: run {
            val inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            inflater.inflate(R.layout.holder_spinner_item, parent, false)
        }
        val item = items[position].toString()
        (localConvertView as TextView).text = item
        return localConvertView
    }

    private var searchFilter: Filter = object : Filter() {
        override fun performFiltering(constraint: CharSequence?): FilterResults {

            val results = FilterResults()
            // A null or empty constraint keeps the whole snapshot. For example, "ab" matches "Cab"
            // and "ABC" but not "a-b".
            val suggestions = if (!constraint.isNullOrEmpty()) {
                tempItems.filter { it.toString().contains(constraint.toString(), true) }
            } else {
                tempItems
            }

            results.values = suggestions
            return results
        }

        @Suppress("UNCHECKED_CAST")
        override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
            // Clears the shown items first, so that the adapter ends up holding exactly the
            // matches. A null result leaves it empty.
            this@WhispererAdapter.clear()
            (results?.values as ArrayList<T>?)?.forEach {
                this@WhispererAdapter.add(it)
            }

            notifyDataSetChanged()
        }
    }

    override fun getFilter(): Filter {
        return searchFilter
    }

}
