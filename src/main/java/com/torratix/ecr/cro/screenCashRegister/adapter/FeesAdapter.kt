/*
 * Shows a list of fee wrappers as rows, putting each wrapper's name in the row's text1 view or a
 * dash string when there is no name. getView reuses the recycled view when one is given and
 * inflates the resource layout otherwise. getCount and getItem read the same list that is handed
 * to ArrayAdapter.
 */
package com.torratix.ecr.cro.screenCashRegister.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter

import com.torratix.ecr.cro.R
import com.torratix.ecrmodel.entity.catalogItem.ProductCatalogItemEntity
import com.google.android.material.textview.MaterialTextView

class FeesAdapter(
        context: Context, private val resource: Int,
        private val objects: ArrayList<AdapterFeeWraper>
) : ArrayAdapter<FeesAdapter.AdapterFeeWraper>(context, resource, objects) {

    var selectedFee: ProductCatalogItemEntity? = null

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // getOrNull turns an out-of-range position into null, so the row shows the dash instead of
        // throwing.
        val item = objects.getOrNull(position)
        val view = convertView ?: run {
            (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
                    .inflate(resource, null)
        }
        // The layout must contain android.R.id.text1, or the row keeps whatever text the recycled
        // view already had.
        view?.findViewById<MaterialTextView>(android.R.id.text1)?.apply {
            text = item?.name ?: this@FeesAdapter.context.getString(R.string.dash)
        }
        return view ?: throw Error("Missing View for FeesAdapter")
    }

    override fun getCount(): Int {
        return objects.size
    }

    override fun getItem(position: Int): AdapterFeeWraper? {
        return objects.getOrNull(position)
    }

    class AdapterFeeWraper(var name: String? = null, var fee: ProductCatalogItemEntity? = null) {

        override fun toString(): String {
            // A null name gives an empty string, so ArrayAdapter's text-based use of items, such
            // as filtering, never sees the literal text null.
            return "${name.orEmpty()}"
        }
    }
}
