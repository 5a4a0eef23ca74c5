package com.torratix.ecr.views

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.torratix.ecr.R
import com.torratix.ecr.views.tabScreen.WhispererAdapter
import com.torratix.ecrmodel.entity.catalogItem.GroupCatalogItemEntity

/**
 * Whisperer adapter for product groups: each row shows the group's name, and the root group shows
 * the localized default group label.
 */
class ProductGroupWhispererAdapter(private val context: Activity,
                                   private val resource: Int,
                                   items: List<GroupCatalogItemEntity?>
) : WhispererAdapter<GroupCatalogItemEntity>(context, resource, items.filterNotNull()) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
                .inflate(resource, parent, false)
        val group = getItem(position)
        (view as? TextView)?.text =
                if (group?.isRoot == true) context.getString(R.string.default_product_group)
                else group?.name.orEmpty()
        return view
    }
}
