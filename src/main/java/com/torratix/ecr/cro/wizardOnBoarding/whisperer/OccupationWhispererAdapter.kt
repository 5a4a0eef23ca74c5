/*
 * Supplies auto-complete suggestions from a fixed item list, matching typed text as a
 * case-insensitive substring of each item's toString. The filter always searches tempItems, a copy
 * taken at construction, and on publish replaces the adapter's contents with the matches. On
 * non-phone devices it also moves the drop-down of the attached AutoCompleteTextView, which
 * callers set through autoComplete.
 */
package com.torratix.ecr.cro.wizardOnBoarding.whisperer

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Filter
import android.widget.TextView
import com.torratix.ecr.Device
import com.torratix.ecr.R

class OccupationWhispererAdapter<T>(private val context: Activity, resource: Int, private var items: List<T>)
    : ArrayAdapter<T>(context, resource, items) {
    var autoComplete: AutoCompleteTextView? = null

    var tempItems: ArrayList<T> = ArrayList(items)
    private var searchFilter: Filter = object : Filter() {
        override fun performFiltering(constraint: CharSequence?): FilterResults {
            val results = FilterResults()
            // Null or empty input shows every item; for example "eng" keeps "Engineer" and drops
            // "Driver".
            val suggestions = if (constraint == null || constraint.isEmpty()) {
                tempItems
            } else {
                tempItems.filter {
                    it.toString().contains(constraint.toString(), ignoreCase = true)
                }
            }
            results.values = suggestions
            return results
        }

        override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
            clear()
            (results?.values as ArrayList<T>?)?.forEach { this@OccupationWhispererAdapter.add(it) }
            if (!Device.isPhone())
                adjustDropDown()
            notifyDataSetChanged()
        }

    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // The root of the inflated layout must be a TextView because the row is cast to one below.
        val row: View = convertView ?: (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
            .inflate(R.layout.holder_spinner_item, parent, false)

        // The row text comes from items by position, not through getItem.
        val item = items[position].toString()
        (row as TextView).text = item

        return row
    }

    override fun getFilter(): Filter {
        return searchFilter
    }

    public fun adjustDropDown() {
        if (items.size < 5) {
            // Short lists are shifted up by their own height
            autoComplete?.let { it.dropDownVerticalOffset = -(items.size * (autoComplete?.height ?: 1)) - 150 }
        } else {
            autoComplete?.dropDownVerticalOffset = 1
        }
    }
}
