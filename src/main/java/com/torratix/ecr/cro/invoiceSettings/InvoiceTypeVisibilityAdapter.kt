/*
 * Binds each InvoiceTypeItem to a row showing its code, description and a switch. The switch
 * writes straight into the item's visible flag in the list it was given, then calls onChanged, so
 * a caller sharing that list sees the change and can read it back through currentVisibleCodes.
 */
package com.torratix.ecr.cro.invoiceSettings

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.torratix.ecr.cro.R
import com.google.android.material.switchmaterial.SwitchMaterial

class InvoiceTypeVisibilityAdapter(
    private val items: List<InvoiceTypeItem>,
    private val onChanged: () -> Unit
) : RecyclerView.Adapter<InvoiceTypeVisibilityAdapter.VH>() {

    inner class VH(v: View) : RecyclerView.ViewHolder(v) {
        val tvCode: TextView = v.findViewById(R.id.tvCode)
        val tvDesc: TextView = v.findViewById(R.id.tvDesc)
        val switchVisible: SwitchMaterial = v.findViewById(R.id.switchVisible)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_invoice_type_visibility, parent, false)
        return VH(v)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = items[position]
        holder.tvCode.text = item.code
        holder.tvDesc.text = item.description

        // Avoid triggering listener during binding
        holder.switchVisible.setOnCheckedChangeListener(null)
        holder.switchVisible.isChecked = item.visible

        holder.switchVisible.setOnCheckedChangeListener { _, isChecked ->
            if (item.visible != isChecked) {
                item.visible = isChecked
                onChanged()
            }
        }
    }

    override fun getItemCount(): Int = items.size

    // snapshot of current visible selection
    fun currentVisibleCodes(): Set<String> =
        items.filter { it.visible }.map { it.code }.toSet()
}
