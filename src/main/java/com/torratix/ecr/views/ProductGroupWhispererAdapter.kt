/*
 * Shows product groups from the given items while WhispererAdapter does the filtering; only the
 * row text is drawn here, and T is left open, so any item type can be listed.
 */
package com.torratix.ecr.views

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.torratix.ecr.MainActivity
import com.torratix.ecr.views.tabScreen.WhispererAdapter
import com.torratix.ecrmodel.entity.catalogItem.GroupCatalogItemEntity

/**
 * Suggests product groups by name; the filtering is the one of WhispererAdapter (on each item's
 * text), each row shows the group's name.
 */
class ProductGroupWhispererAdapter<T>(
    private val context: MainActivity,
    private val resource: Int,
    private val items: List<T>
) : WhispererAdapter<T>(context, resource, items) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A recycled row is reused; the layout in resource must have a TextView at its root
        // because of the cast below.
        val view = convertView ?: (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
            .inflate(resource, parent, false)
        val item = getItem(position)
        (view as TextView).text = (item as? GroupCatalogItemEntity)?.name ?: item?.toString() ?: ""
        return view
    }
}
