/*
 * Fills each dropdown or list row with a VAT entry, drawn from the fixed array given at
 * construction.
 */
package com.torratix.ecr.screenCashRegister.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import com.torratix.ecr.R
import com.torratix.ecrmodel.config.entities.VAT
import com.google.android.material.textview.MaterialTextView
import java.math.BigDecimal

class VatsAdapter(context: Context, private val resource: Int, private val objects: Array<VAT>): ArrayAdapter<VAT>(context, resource, objects) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View  {
        var view = convertView

        // A recycled convertView is reused, and a new one is inflated only when none is passed in.
        if (view == null) {
            val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            view = inflater.inflate(resource, null)
        }

        objects.getOrNull(position)?.let {vat ->
            if (vat.country == "CRO" && vat.rate?.compareTo(BigDecimal.ZERO) == 0 && vat.id == "CROVAT0") {
                view?.findViewById<MaterialTextView>(android.R.id.text1)?.text = context.getString(R.string.lbl_tax_free)
            } else {
                // The fraction rate is shown as a percent, so a rate of 0.25 with label VAT reads
                // "VAT 25.00 %", the scale of 2 staying from 0.25.
                view?.findViewById<MaterialTextView>(android.R.id.text1)?.text = "${vat.label} ${vat.rate?.multiply(BigDecimal(100))} %"
            }
        }

        return view ?: throw Error("Missing View for VatsAdapter")
    }

    override fun getCount(): Int = objects.size

    /**
     * Out-of-range positions return null instead of throwing.
     */
    override fun getItem(position: Int): VAT? = objects.getOrNull(position)
}
