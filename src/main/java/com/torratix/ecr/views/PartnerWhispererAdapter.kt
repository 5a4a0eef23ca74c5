/*
 * Suggests partners in an AutoCompleteTextView by filtering a kept copy of the full list. setData
 * replaces that copy and the shown rows. The filter's performFiltering searches the copy off the
 * UI thread, and publishResults then swaps in the shown rows on the UI thread and sets or clears
 * the error on the input layout. The field and the layout are optional and only read, so both
 * setters must run before typing for the error to appear.
 */
package com.torratix.ecr.views

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Filter
import android.widget.TextView
import com.torratix.ecr.MainActivity
import com.torratix.ecr.R
import com.torratix.ecrmodel.entity.partners.PartnerEntity
import com.google.android.material.textfield.TextInputLayout

/**
 * Suggests partners by name or VAT id; each row shows "name - vatId - address". When the typed
 * text matches no partner, the linked input layout shows the whisperer error.
 */
class PartnerWhispererAdapter(
    private val context: MainActivity,
    private val resource: Int,
    items: MutableList<PartnerEntity>
) : ArrayAdapter<PartnerEntity>(context, resource, items) {

    /**
     * The full list that filtering starts from; the displayed rows are the filtered part of it.
     */
    private var allItems: List<PartnerEntity> = ArrayList(items)
    /**
     * Read for its focus and its current text; while it is null, setData does not refilter and
     * publishResults never touches the error.
     */
    private var autoComplete: AutoCompleteTextView? = null
    private var autoCompleteInputLayout: TextInputLayout? = null

    fun setAutoComplete(autoComplete: AutoCompleteTextView) {
        this.autoComplete = autoComplete
    }

    fun setAutoCompleteInputLayout(inputLayout: TextInputLayout) {
        autoCompleteInputLayout = inputLayout
    }

    /**
     * Replaces the partners; the displayed rows are refiltered with the text now in the field.
     */
    fun setData(items: MutableList<PartnerEntity>) {
        // ArrayAdapter's clear and addAll change the adapter's own list, so allItems needs a
        // separate copy to keep every partner for later filters.
        allItems = ArrayList(items)
        clear()
        addAll(items)
        notifyDataSetChanged()
        // With an empty field, the full list added above stays shown; otherwise the new rows are
        // filtered at once, e.g. the text "12" keeps only partners whose name, VAT id or combined
        // text contains it.
        autoComplete?.let { if (it.text.isNotEmpty()) filter.filter(it.text) }
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A recycled row is reused. The layout in resource must have a TextView as its root, since
        // the view is cast to one below.
        val view = convertView ?: (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
            .inflate(resource, parent, false)
        (view as TextView).text = getItem(position)?.getPartnerNameAndVatId() ?: ""
        return view
    }

    override fun getFilter(): Filter = searchFilter

    private val searchFilter = object : Filter() {
        // This is the text put into the field when a suggestion is picked; it is the combined
        // text, so it still matches that partner through the third test in performFiltering.
        override fun convertResultToString(resultValue: Any?): CharSequence =
            (resultValue as? PartnerEntity)?.getPartnerNameAndVatId() ?: ""

        override fun performFiltering(constraint: CharSequence?): FilterResults {
            // The query is trimmed, so leading or trailing spaces do not stop a match.
            val query = constraint?.toString()?.trim().orEmpty()
            // An empty query gives every partner back.
            val found = if (query.isEmpty()) allItems else allItems.filter {
                // Case is ignored; a partner whose name or VAT id is null can still match through
                // its combined text.
                it.name?.contains(query, true) == true ||
                        it.vatId?.contains(query, true) == true ||
                        it.getPartnerNameAndVatId().contains(query, true)
            }
            return FilterResults().apply {
                values = found
                count = found.size
            }
        }

        @Suppress("UNCHECKED_CAST")
        override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
            clear()
            (results?.values as? List<PartnerEntity>)?.let { addAll(it) }
            notifyDataSetChanged()
            // Text that matches no partner is flagged while the user is typing in the field.
            if (autoComplete?.hasFocus() == true && !constraint.isNullOrBlank() && constraint.toString() != "-") {
                // The row count decides: zero rows set the message and any row clears it; a field
                // without focus, blank text or "-" leaves the error as it was.
                autoCompleteInputLayout?.error =
                    if (results?.count ?: 0 == 0) context.getString(R.string.whisperer_error_msg) else null
            }
        }
    }
}
