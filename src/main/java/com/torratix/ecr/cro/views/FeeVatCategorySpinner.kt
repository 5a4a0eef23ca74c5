/*
 * Shows a fixed list of five fee VAT categories in a drop-down and tracks the chosen one. Tapping
 * a row shows its label, stores it in selected, clears any error and reports it through
 * onSelected. selectItem does the same from code, but only for categories the adapter holds.
 */
package com.torratix.ecr.cro.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import com.torratix.ecr.cro.R
import com.torratix.ecr.views.Spinner
import com.torratix.ecrmodel.config.entities.VatCategoryFeeType
import com.google.android.material.textview.MaterialTextView
import kotlinx.android.synthetic.main.view_category_fee_spinner.view.*

class FeeVatCategorySpinner(context: Context, attributeSet: AttributeSet):
    Spinner(context, R.layout.view_category_fee_spinner, attributeSet){

    var onSelected: ((VatCategoryFeeType?) -> Unit)? = null

    // This is declared before init so it is already set when init passes it to setList. Its order
    // is also the row order.
    private val category = arrayListOf(
        VatCategoryFeeType.POVNAK,
        VatCategoryFeeType.PP,
        VatCategoryFeeType.PPMV,
        VatCategoryFeeType.O,
        VatCategoryFeeType.N
    )

    // setList installs its own click listener, and the one set next replaces it. A position that
    // getOrNull cannot resolve blanks the text, sets selected to null and reports null.
    init {
        setList(category)
        vatCategorySpinnerDropDown.setOnItemClickListener { _, _, position, _ ->
            val item = category.getOrNull(position)
            applyText(item)
            setSelectedItem(item)
            onSelected?.invoke(item)
        }
    }

    var selected: VatCategoryFeeType? = null
        private set

    private fun selectItemSilently(item: VatCategoryFeeType) {
        applyText(item)
        setSelectedItem(item)
    }

    private fun applyText(value: VatCategoryFeeType?) {
        // Passing false keeps setText from filtering the drop-down list. A null category shows
        // empty text.
        vatCategorySpinnerDropDown.setText(value?.localLabel(context) ?: "", false)
    }

    // Installs an adapter over the given list, cast to VAT categories, and sets the drop-down
    // height to 300 or 350 depending on isCb701.
    override fun <T> setList(list: ArrayList<T>) {
        vatCategorySpinnerDropDown.setDropDownHeight( if( isCb701() ) 300 else 350)

        val adapter = VatCategorySpinnerAdapter(context, R.layout.holder_spinner_vat_category_item, list as List<VatCategoryFeeType>)
        vatCategorySpinnerDropDown.setAdapter(adapter)

        vatCategorySpinnerDropDown.setOnItemClickListener { parent, _, position, _ ->
            selectItem(parent.getItemAtPosition(position))
            vatCategorySpinnerDropDown.setSelection(0)
        }
    }

    override fun <T> selectItem(item: T) {
        // Anything that is not a VatCategoryFeeType, or is absent from the current adapter, is
        // ignored, leaving the text, selected and callback untouched.
        val type = item as? VatCategoryFeeType ?: return
        val adapter = vatCategorySpinnerDropDown.adapter as? VatCategorySpinnerAdapter
        if (adapter?.hasItem(type) == true) {
            applyText(type)
            setSelectedItem(type)
            onSelected?.invoke(type)
        }
    }

    // Any new choice also clears an error shown on the spinner.
    private fun setSelectedItem(category: VatCategoryFeeType?) {
        this.selected = category
        setError(null)
    }

    private class VatCategorySpinnerAdapter(
        private val ctx: Context,
        private val resource: Int,
        private val items: List<VatCategoryFeeType?>
    ): ArrayAdapter<VatCategoryFeeType?>(ctx, resource, items) {
            override fun getCount(): Int = items.size
            override fun getItem(position: Int): VatCategoryFeeType? = items.getOrNull(position)

            /**
             * Reuses convertView when one is given and inflates the row layout otherwise. Null
             * items get an empty label.
             */
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = convertView ?: (ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
                        .inflate(resource, parent, false)

                val item = getItem(position)

                view.findViewById<MaterialTextView>(R.id.vatCategoryName)?.text =
                        item?.localLabel(ctx) ?: ""

                return view
            }

            fun hasItem(item: VatCategoryFeeType): Boolean = item in items
        }
    companion object { const val TAG = "VatCategorySpinner" }
}
