/*
 * Shows a text field that drops down a popup list of at most 10 entries taken from the list given
 * to setItems, narrowing the list as the user types. The list passed to setItems is stored twice,
 * once as given and once normalized, with both copies kept at the same indices so that matches on
 * the normalized copy map back to the original strings. Each text change either shows the first 10
 * items, for short input, or filters them by normalized search terms; focus changes open or close
 * the popup. Tapping a row writes its text into the field and dismisses the popup.
 */
package com.torratix.ecr.views

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.torratix.ecr.R
import com.google.android.material.textfield.TextInputLayout
import java.text.Normalizer

class SearchableSpinner @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    private val editText: AppCompatEditText
    private val titleSpinner: TextInputLayout
    private val adapter = DropdownAdapter()
    private val recyclerView: RecyclerView
    private val popupWindow: PopupWindow
    private var onItemSelected: ((String) -> Unit)? = null

    private val allItems = mutableListOf<String>()
    /**
     * Holds the same entries as allItems, at the same indices, in normalized form; setItems
     * replaces both lists together so the indices stay aligned.
     */
    private val normalizedItems = mutableListOf<String>()
    /**
     * Compared against the trimmed input, so "a " (trimmed length 1) still shows the unfiltered
     * top items.
     */
    private val MIN_SEARCH_LENGTH = 2

    init {
        val view = LayoutInflater.from(context).inflate(R.layout.view_searchable_spinner, this, true)
        editText = view.findViewById(R.id.search_input)
        titleSpinner = view.findViewById(R.id.titleSpinner)

        recyclerView = RecyclerView(context).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = this@SearchableSpinner.adapter
        }

        popupWindow = PopupWindow(
                recyclerView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                setBackgroundDrawable(ContextCompat.getDrawable(context, R.color.colorBackground))
                // Keeping the popup non-focusable leaves focus and typing with the edit text while
                // the list is open.
                isFocusable = false
                // Lets a touch outside the popup dismiss it.
                isOutsideTouchable = true
                elevation = 16f
                inputMethodMode = PopupWindow.INPUT_METHOD_NEEDED
                softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
            }

        adapter.onItemClick = { selectedItem ->
            editText.setText(selectedItem)
            popupWindow.dismiss()
            onItemSelected?.invoke(selectedItem)
        }

        // Gaining focus with an empty field opens the first 10 items; losing focus always closes
        // the popup.
        editText.onFocusChangeListener = OnFocusChangeListener { _, hasFocus ->
            if (hasFocus && editText.text.isNullOrBlank()) {
                // Show top items when search bar is empty
                adapter.submitList(allItems.take(10))
                showPopup()
            } else if (!hasFocus) {
                popupWindow.dismiss()
            }
        }

        editText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val searchText = s?.toString().orEmpty()

                // Input such as "c" or "  x " falls below the threshold and gets the first 10
                // items in list order instead of a filtered result.
                if (searchText.trim().length < MIN_SEARCH_LENGTH) {
                    // Show only first 10 items, no filtering
                    val topItems = allItems.take(10)
                    adapter.submitList(topItems)
                    if (topItems.isNotEmpty() && editText.hasFocus()) showPopup()
                    else popupWindow.dismiss()
                    return
                }

                // For example, "Café  NOIR" normalizes to "cafe  noir" and splits into ["cafe",
                // "noir"]; the filter drops the empty piece that leading whitespace produces.
                val terms = searchText
                    .normalize()
                    .split("\\s+".toRegex())
                    .filter { it.isNotBlank() }

                // The else branch covers input that has no terms left after normalizing and
                // splitting.
                val filtered = if (terms.isNotEmpty()) {
                    val result = mutableListOf<String>()
                    for (i in allItems.indices) {
                        val normalized = normalizedItems[i]
                        // Every term must appear somewhere in the item, in any order, so ["noir",
                        // "cafe"] matches "Café Noir Blend" but ["cafe", "latte"] does not.
                        val matches = terms.all { term -> normalized.contains(term) }
                        if (matches) {
                            result.add(allItems[i])
                            // Stops the scan at the 10th match, so later matches are never
                            // examined.
                            if (result.size == 10) break // Limit to 10 items
                        }
                    }
                    result
                } else {
                    allItems.take(10)
                }

                adapter.submitList(filtered)

                // An empty result or a field without focus closes the popup rather than showing an
                // empty list.
                if (filtered.isNotEmpty() && editText.hasFocus()) {
                    showPopup()
                } else {
                    popupWindow.dismiss()
                }
            }
        })
    }

    fun setHint(resId: Int) {
        titleSpinner.hint = context.getString(resId)
    }

    fun setItems(items: List<String>) {
        allItems.clear()
        allItems.addAll(items)
        normalizedItems.clear()
        normalizedItems.addAll(items.map { it.normalize() })
    }

    /**
     * Returns whatever non-blank text is in the field, typed or selected; it is not checked
     * against the items list.
     */
    fun getSelectedItem(): String? = editText.text?.takeIf {
        it.isNotBlank()
    }?.toString()

    fun getInput(): String = editText.text?.toString().orEmpty()

    fun selectItem(value: String) {
        editText.setText(value)
    }

    private fun showPopup() {
        if (!popupWindow.isShowing) {
            // The popup takes the field's current width and is anchored just below it; a popup
            // that is already open keeps its size and position.
            popupWindow.width = editText.width
            popupWindow.showAsDropDown(editText)
        }
    }

    /**
     * NFD splits accented letters into a base letter plus combining marks, the regex removes the
     * marks, and the result is lowercased, so "É" becomes "e".
     */
    private fun String.normalize(): String {
        val normalized = Normalizer.normalize(this, Normalizer.Form.NFD)
        val regex = "\\p{InCombiningDiacriticalMarks}+".toRegex()
        return normalized.replace(regex, "").lowercase()
    }

    private class DropdownAdapter : RecyclerView.Adapter<DropdownAdapter.VH>() {
        private val items = mutableListOf<String>()
        var onItemClick: ((String) -> Unit)? = null

        /**
         * Replaces the whole list and refreshes every row.
         */
        fun submitList(list: List<String>) {
            items.clear()
            items.addAll(list)
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val view =
                LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_1, parent, false)
            return VH(view)
        }

        override fun getItemCount(): Int = items.size

        override fun onBindViewHolder(holder: VH, position: Int) {
            holder.bind(items[position])
        }

        inner class VH(view: View) : RecyclerView.ViewHolder(view) {
            private val textView: TextView = view.findViewById(android.R.id.text1)
            fun bind(value: String) {
                textView.text = value
                // Each bind sets a new listener that captures this row's value, so a recycled view
                // reports the item it was last bound to.
                itemView.setOnClickListener { onItemClick?.invoke(value) }
            }
        }
    }
}
