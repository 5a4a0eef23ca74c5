/*
 * Shows open receipts as list rows, then adds one "create order" row and, when there are at least
 * two receipts, a "merge and pay all" row. The action rows have no receipt behind them, so getItem
 * returns null for them and callers must tell them apart by position.
 */
package com.torratix.ecr.screenParkedReceipts.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import com.torratix.ecr.R
import com.torratix.ecrmodel.entity.receipt.ReceiptEntity
import com.google.android.material.textview.MaterialTextView

class OpenReceiptAdapter(context: Context, private val resource: Int, private val objects: Array<ReceiptEntity>): ArrayAdapter<ReceiptEntity>(context, resource, objects) {

    override fun getCount(): Int {
        // Receipts plus one create row, plus one merge row when there are at least two receipts: 3
        // receipts give 5 rows, 1 gives 2, and 0 gives 1.
        return objects.size + 1 + if (objects.size <= 1) 0 else 1
    }

    override fun getItem(position: Int): ReceiptEntity? {
        // Action rows past the receipts map to null.
        return if (position < objects.size) objects[position] else null
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // The layout must contain android.R.id.text1 as a MaterialTextView, because text1 is used
        // below without a null check.
        val view = convertView ?: LayoutInflater.from(super.getContext()).inflate(resource, parent, false)

        val text1 = view.findViewById<MaterialTextView>(android.R.id.text1)
        val multi = (objects.size) > 1

        when {
        position < objects.size -> {
            val tab = objects[position]
            text1.text = "${context.getString(R.string.order_current_order)} ${tab.openReceiptNumber}"
                }
        position == objects.size -> {
            text1.text = context.getString(R.string.order_create)
                }
        // multi makes the merge row possible only when there are at least two receipts.
        multi && position == objects.size+1 -> {
            text1.text = context.getString(R.string.merge_and_pay_all)
                }
        else -> ""
        }

        return view
    }

}
