/*
 * A drop-down picker for VAT payer status that offers two fixed VatPayerType values and keeps the
 * chosen one in selectedVatPayerType. Setting ecrModel or fragmentManager refills the list through
 * reload, which then calls onReload. A choice arrives from a user click, handled in init, or from
 * code through selectVatPayerType and selectItem, and every path stores the type and shows its
 * localized label through applyText.
 */
package com.torratix.ecr.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import androidx.fragment.app.FragmentManager
import com.torratix.ecr.R
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.entity.partners.VatPayerType
import com.torratix.ecrmodel.entity.partners.localLabel
import com.google.android.material.textview.MaterialTextView
import kotlinx.android.synthetic.main.view_vat_payer_spinner.view.*

class VatPayerSpinner(context: Context, attributeSet: AttributeSet) : Spinner(context, R.layout.view_vat_payer_spinner, attributeSet) {

    companion object {
        const val TAG = "VatPayerTypeSpinner"
    }

    // Any assignment refills the list, even of null or the same value; the model itself is not
    // read here.
    var ecrModel: Model? = null
        set(newValue) {
            field = newValue
            reload()
        }

    var fragmentManager: FragmentManager? = null
        set(newValue) {
            field = newValue
            reload()
        }

    var onReload: (() -> Unit)? = null

    // The adapter built in setList shares this list, so reload refills this same instance instead
    // of replacing it, which keeps adapter positions and list indexes aligned.
    private val vatPayerTypeView = ArrayList<VatPayerType>()
    var selectedVatPayerType: VatPayerType? = null
        private set

    init {
        setList(vatPayerTypeView)
        // The clicked position indexes the backing list directly; for example, after a reload
        // position 1 gives IS_NOT_VAT_PAYER.
        spinnerDropDown.onItemClickListener = AdapterView.OnItemClickListener { _: AdapterView<*>, _: View?, i: Int, _: Long ->
            val type = vatPayerTypeView[i]
            selectedVatPayerType = type
            applyText(type)
        }
    }

    /**
     * Shows the localized label of the given type in the drop-down field, or an empty text for null.
     */
    private fun applyText(type: VatPayerType?) {
        val label = type?.localLabel(context) ?: ""
        spinnerDropDown.setText(label, false)
    }

    /** Programmatically select a type. Does not fire the click callback. */
    fun selectVatPayerType(type: VatPayerType?) {
        selectedVatPayerType = type
        applyText(type)
    }

    /** Clear without firing. */
    fun clearSelectionSilently() {
        selectedVatPayerType = null
        spinnerDropDown.setText("", false)
        error = null
    }

    private fun reload(completion: (() -> Unit)? = null) {
        isEnabled = false
        // Clearing before adding keeps exactly two entries however often reload runs.
        vatPayerTypeView.clear()
        vatPayerTypeView.add(VatPayerType.IS_VAT_PAYER)
        vatPayerTypeView.add(VatPayerType.IS_NOT_VAT_PAYER)
        (spinnerDropDown.adapter as? ArrayAdapter<*>)?.notifyDataSetChanged()
        isEnabled = true
        completion?.invoke()
        onReload?.invoke()
    }

    override fun <T> setList(list: ArrayList<T>) {
        spinnerDropDown!!.dropDownHeight = if (isCb701()) 300 else 350
        // The unchecked cast expects a list of VatPayerType, and init passes vatPayerTypeView.
        spinnerDropDown!!.setAdapter(VatPayerTypeSpinnerAdapter(context, R.layout.holder_spinner_vat_payer_item, list as ArrayList<VatPayerType>))
    }

    override fun <T> selectItem(item: T) {
        val type = item as? VatPayerType ?: return
        val adapter = spinnerDropDown.adapter as? VatPayerTypeSpinnerAdapter ?: return
        // A type that is not in the adapter's list is ignored and leaves the selection and error
        // as they were; a match also clears the error, which selectVatPayerType does not.
        if (adapter.hasItem(type)) {
            selectedVatPayerType = type
            applyText(type)
            error = null
        }
    }

    class VatPayerTypeSpinnerAdapter(
            private val ctx: Context,
            private val resource: Int,
            private val items: ArrayList<VatPayerType>
    ) : ArrayAdapter<VatPayerType>(ctx, resource, items) {

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // A recycled row is reused when one is given; otherwise the constructor's layout is
            // inflated without being attached to parent.
            val rowView = convertView ?: (ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(resource, parent, false)
            val item = getItem(position)
            val textView = rowView.findViewById<MaterialTextView>(R.id.vatPayerTypeName)
            textView?.text = item?.localLabel(ctx) ?: ""
            return rowView
        }

        override fun getCount() = items.size

        /**
         * Returns null for a position out of range, so getView shows an empty label instead of
         * throwing.
         */
        override fun getItem(position: Int) = items.getOrNull(position)

        fun hasItem(item: VatPayerType) = items.contains(item)
    }

}
