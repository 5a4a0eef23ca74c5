package com.torratix.ecr.views

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.LayoutRes
import com.torratix.ecr.R

/**
 * Rows of a filter popup: each row shows the filter name and a check mark when a filter with the
 * same position is in [selectedFilters].
 */
class PopupListFilterAdapter(
    context: Context,
    @LayoutRes private val resource: Int,
    private val items: List<FilterItem>,
    private val selectedFilters: Set<CheckMarkListFilter>
) : ArrayAdapter<PopupListFilterAdapter.FilterItem>(context, resource, items) {

    /**
     * A filter row: [position] matches the filter's position, [name] is the shown text.
     */
    data class FilterItem(val position: Int, val name: String)

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
        bindRow(position, convertView, parent)

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View =
        bindRow(position, convertView, parent)

    private fun bindRow(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: LayoutInflater.from(context).inflate(resource, parent, false)
        val item = items[position]
        view.findViewById<TextView>(R.id.filterItemText)?.text = item.name
        val selected = selectedFilters.any { it.position == item.position }
        view.findViewById<ImageView>(R.id.filterItemCheck)?.visibility = if (selected) View.VISIBLE else View.INVISIBLE
        return view
    }

    /**
     * Flips the check mark of a clicked row at once, before the filter list is rebuilt.
     */
    fun toggleFilterCheckMark(view: View?) {
        val check = view?.findViewById<ImageView>(R.id.filterItemCheck) ?: return
        check.visibility = if (check.visibility == View.VISIBLE) View.INVISIBLE else View.VISIBLE
    }
}
