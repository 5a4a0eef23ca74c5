/*
 * Renders warehouse rows for a WhispererAdapter, with the localized default name for the default
 * warehouse and its own name for every other warehouse.
 */
package com.torratix.ecr.views

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.torratix.ecr.MainActivity
import com.torratix.ecr.R
import com.torratix.ecr.views.tabScreen.WhispererAdapter
import com.torratix.ecrmodel.entity.warehouse.WarehouseEntity

class WarehouseWhispererAdapter(private val context: MainActivity,
                                resource: Int,
                                private val items: List<WarehouseEntity>
) : WhispererAdapter<WarehouseEntity>(context, resource, items) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup) =
            (convertView ?: (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as? LayoutInflater)
                                     ?.inflate(R.layout.holder_spinner_item, parent, false))
                    ?.apply {
                        // The row layout is always holder_spinner_item. The text is set only when
                        // the row's root is a TextView, and a null row raises an Error instead of
                        // returning.
                        with (items[position]) {
                            (this@apply as? TextView)?.text =
                                    if (default == true) this@WarehouseWhispererAdapter.context.getString(R.string.default_warehouse)
                                    else name
                        }
                    } ?: throw Error("Missing View for WarehouseWhispererAdapter")
}
