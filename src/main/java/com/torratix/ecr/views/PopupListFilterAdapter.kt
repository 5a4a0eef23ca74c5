/*
 * Binds filter rows for both the closed view and the drop-down through one method. The check marks
 * come from the selectedFilters set given at construction, matched by position and not by name.
 * toggleFilterCheckMark flips only the mark on a row view and leaves the set as it is, so a later
 * bind draws the mark from the set again.
 */
package com.torratix.ecr.views

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import com.torratix.ecr.R

/**
 * Rows of a filter pop-up: each shows the filter's name and a check mark when a filter at the same
 * position is among the selected ones.
 */
class PopupListFilterAdapter(
    context: Context,
    private val resource: Int,
    items: List<FilterItem>,
    private val selectedFilters: Set<CheckMarkListFilter>?
) : ArrayAdapter<PopupListFilterAdapter.FilterItem>(context, resource, items) {

    /**
     * toString gives the name, which ArrayAdapter's own filter compares against.
     */
    class FilterItem(val position: Int, val name: String) {
        override fun toString() = name
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
        bindView(position, convertView, parent)

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View =
        bindView(position, convertView, parent)

    private fun bindView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: LayoutInflater.from(context).inflate(resource, parent, false)
        val item = getItem(position)
        view.findViewById<TextView>(R.id.filterName)?.text = item?.name ?: ""
        // A null set or a null item shows no mark; e.g. a set holding a filter at position 2
        // checks only the item whose position is 2, whatever its row index.
        val checked = item != null && selectedFilters?.any { it.position == item.position } == true
        // INVISIBLE rather than GONE keeps the mark's space, so the names stay aligned.
        view.findViewById<ImageView>(R.id.filterCheckMark)?.visibility = if (checked) View.VISIBLE else View.INVISIBLE
        return view
    }

    /**
     * Flips the check mark of the clicked row.
     */
    fun toggleFilterCheckMark(view: View?) {
        view?.findViewById<ImageView>(R.id.filterCheckMark)?.let {
            it.visibility = if (it.visibility == View.VISIBLE) View.INVISIBLE else View.VISIBLE
        }
    }
}
