/*
 * Fills a list with action entries, each row showing the action's name and amount. Percentage
 * actions are displayed multiplied by 100 with a percent sign. Count and items are read straight
 * from the array passed to the constructor.
 */
package com.torratix.ecr.screenCashRegister.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import com.torratix.ecrmodel.entity.actions.ActionEntity
import com.torratix.ecrmodel.entity.actions.ActionType
import com.google.android.material.textview.MaterialTextView
import java.math.BigDecimal

class ActionsAdapter(
    context: Context,
    private val resource: Int,
    private val objects: Array<ActionEntity>
) :
    ArrayAdapter<ActionEntity>(context, resource, objects) {

    override fun getCount(): Int {
        return objects.size
    }

    override fun getItem(position: Int): ActionEntity? {
        return objects.getOrNull(position)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Reuses the recycled row when one is given; otherwise it inflates the layout resource
        // without a parent.
        val view: View? = convertView ?: run {
            val view = (context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
                .inflate(resource, null)
            view
        }
        // Positions outside the array give null, which leaves the row's text unchanged.
        val item = objects.getOrNull(position)
        if (item != null) {
            view?.findViewById<MaterialTextView>(android.R.id.text1)?.apply {
                if (item.actionType == ActionType.PERCENTAGE_ACTION) {
                    // For example, an amount of 0.15 times 100 has scale 2 and shows as "Name
                    // 15.00%".
                    text = "${item.name} ${item.amount?.times(BigDecimal("100"))}%"
                } else {
                    text = "${item.name} ${item.amount}"
                }
            }
        }
        return view ?: throw Error("Missing View for VatsAdapter")
    }
}
