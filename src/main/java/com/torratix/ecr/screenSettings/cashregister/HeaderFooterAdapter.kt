/*
 * Binds each header or footer line to a holder with a text field. Edits flow back into the line
 * objects through a watcher that each holder registers once. addItem and removeLastItem change the
 * list only at its end and notify that one position, so the RecyclerView updates just that row.
 */
package com.torratix.ecr.screenSettings.cashregister

import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.torratix.ecr.R
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

/**
 * Lists the receipt header or footer lines as editable fields. It works on the caller's list
 * itself, so typed text, added and removed lines show up in that list.
 */
class HeaderFooterAdapter(private val lines: MutableList<HeaderFooterLine>) :
    RecyclerView.Adapter<HeaderFooterAdapter.LineViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LineViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.holder_header_footer_line, parent, false)
        return LineViewHolder(view)
    }

    override fun onBindViewHolder(holder: LineViewHolder, position: Int) {
        holder.bind(lines[position])
    }

    override fun getItemCount(): Int = lines.size

    fun addItem(line: HeaderFooterLine) {
        lines.add(line)
        // The new item sits at the last index, for example index 3 after a fourth line is added.
        notifyItemInserted(lines.size - 1)
    }

    fun removeLastItem() {
        if (lines.isNotEmpty()) {
            lines.removeAt(lines.size - 1)
            // After removal the size equals the removed index: with 3 lines, index 2 is removed
            // and the size becomes 2.
            notifyItemRemoved(lines.size)
        }
    }

    class LineViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val layout = itemView.findViewById<TextInputLayout>(R.id.headerFooterLineLayout)
        private val editText = itemView.findViewById<TextInputEditText>(R.id.headerFooterLineEditText)
        /**
         * The item the watcher writes to; it is null while a rebind is in progress.
         */
        private var line: HeaderFooterLine? = null

        init {
            editText.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
                override fun afterTextChanged(s: Editable?) {
                    // A cleared field stores an empty string, not null.
                    line?.line = s?.toString()
                }
            })
        }

        fun bind(item: HeaderFooterLine) {
            // The line is cleared first so that setting the text does not write into the old item.
            line = null
            // The hint shows the item's position number, or no hint when position is null.
            layout.hint = item.position?.toString()
            editText.setText(item.line)
            line = item
        }
    }
}
