package com.torratix.ecr.views

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.torratix.ecr.R

/**
 * Adapter of a filter popup: one row per filter, with a check mark on the filters that are
 * currently selected (matched by position).
 */
class PopupListFilterAdapter(context: Context,
                             private val resource: Int,
                             private val items: List<FilterItem>,
                             private val selectedFilters: Set<CheckMarkListFilter>?
) : ArrayAdapter<PopupListFilterAdapter.FilterItem>(context, resource, items) {

    /** One row of the popup: the filter's position and its title. */
    data class FilterItem(val position: Int, val title: String) {
        override fun toString() = title
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
            bindRow(position, convertView, parent)

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View =
            bindRow(position, convertView, parent)

    private fun bindRow(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: LayoutInflater.from(context).inflate(resource, parent, false)
        val item = items[position]
        view.findViewById<TextView>(android.R.id.text1)?.text = item.title
        val isSelected = selectedFilters?.any { it.position == item.position } == true
        view.findViewById<View>(R.id.checkMark)?.visibility = if (isSelected) View.VISIBLE else View.INVISIBLE
        return view
    }

    /** Flips the check mark of the clicked row. */
    fun toggleFilterCheckMark(view: View?) {
        view?.findViewById<View>(R.id.checkMark)?.let {
            it.visibility = if (it.visibility == View.VISIBLE) View.INVISIBLE else View.VISIBLE
        }
    }
}
