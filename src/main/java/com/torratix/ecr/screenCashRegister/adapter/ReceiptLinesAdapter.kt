/*
 * Displays receipt lines in a RecyclerView, each row showing a name, a formatted quantity, an
 * optional discount label and a line total. The adapter diffs submitted lists by journal entry
 * item id and inflates rows, which ViewHolder fills from the entity, looking up the owning receipt
 * in the model to decide whether line discounts appear. Selection lives in the adapter's
 * selectedRow. Tapping a row toggles it, redraws every row so at most one stays highlighted, and
 * then passes the tapped entity to onItemSelected. deselectAll clears the selection from outside.
 */
package com.torratix.ecr.screenCashRegister.adapter

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.torratix.ecr.R
import com.torratix.ecr.formatters.PercentFormatter
import com.torratix.ecr.formatters.PriceFormatter
import com.torratix.ecr.formatters.QuantityFormatter
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.entity.receiptline.ReceiptLineEntity
import com.google.android.material.textview.MaterialTextView
import java.math.BigDecimal

class ReceiptLinesAdapter(
    val context: Context,
    private val priceFormatter: PriceFormatter,
    private val quantityFormatter: QuantityFormatter,
    private val ecrModel: Model
) : ListAdapter<ReceiptLineEntity, ReceiptLinesAdapter.ViewHolder>(ReceiptLinesAdapter.diffCallback) {

    companion object {
        const val TAG = "ReceiptLinesAdapter"

        var diffCallback: DiffUtil.ItemCallback<ReceiptLineEntity> =
            object : DiffUtil.ItemCallback<ReceiptLineEntity>() {

                // Lines match when their journal entry item ids are equal, so two lines that both
                // lack a journal entry item also count as the same item.
                override fun areItemsTheSame(oldItem: ReceiptLineEntity, newItem: ReceiptLineEntity): Boolean {

                    return oldItem.journalEntryItem?._id ==
                            newItem.journalEntryItem?._id
                }

                override fun areContentsTheSame(oldItem: ReceiptLineEntity, newItem: ReceiptLineEntity): Boolean {

                    // Relies on the entity's equals, so a row is rebound only when that equality
                    // sees a change.
                    return oldItem == newItem
                }
            }
    }

    /**
     * Runs after selectedRow has been updated and receives the tapped line; the default does
     * nothing.
     */
    var onItemSelected: (ReceiptLineEntity) -> Unit = {}
    /**
     * Adapter position of the highlighted row, or null when none is highlighted; it can be changed
     * only inside the adapter.
     */
    var selectedRow: Int? = null
        private set

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.holder_receiptline, parent, false)

        return ViewHolder(itemView, priceFormatter, quantityFormatter, ecrModel)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The handler captures the position from bind time. Tapping the selected row clears the
        // selection and tapping any other row moves it there: with selectedRow 2, a tap on row 5
        // gives 5, and a second tap on row 5 gives null.
        holder.bind(getItem(position)) {
            selectedRow = if (selectedRow == null || selectedRow != position) {
                position
            } else null
            // A full refresh also rebinds the previously highlighted row, so it loses its
            // highlight.
            notifyDataSetChanged()
            onItemSelected(it)
        }

        // Highlight is set on every bind because holders are recycled across positions.
        holder.highlight(selectedRow != null && selectedRow == position)
    }


    fun deselectAll() {
        selectedRow = null
        notifyDataSetChanged()
    }

    override fun onViewDetachedFromWindow(holder: ViewHolder) {
        super.onViewDetachedFromWindow(holder)
        // Stops a running animation so the recycled view doesn't carry it to another row.
        holder.itemView.clearAnimation()
    }

    class ViewHolder(
        itemView: View,
        private val priceFormatter: PriceFormatter,
        private val quantityFormatter: QuantityFormatter,
        private val ecrModel: Model
    ) : RecyclerView.ViewHolder(itemView) {

        fun highlight(enabled: Boolean) {
            itemView.findViewById<ConstraintLayout>(R.id.receiptline_holder)?.isSelected = enabled

            itemView.findViewById<ConstraintLayout>(R.id.receiptline_holder)?.background =
                if (enabled)
                    ColorDrawable(itemView.context.getColor(R.color.colorBackgroundVariant))
                else
                    ColorDrawable(itemView.context.getColor(R.color.colorTranslucent))
        }

        fun bind(item: ReceiptLineEntity, listener: (ReceiptLineEntity) -> Unit) = with(itemView) {
            findViewById<MaterialTextView>(R.id.nameTextView)?.text = item.description

            // A decimal count of 99 is treated as no decimal count
            if (item.weightProductDecimalCount == 99) {
                // This writes to the entity itself, so the change stays with the list item.
                item.weightProductDecimalCount = null
            }

            findViewById<MaterialTextView>(R.id.quantityTextView)?.text =
                formatQuantity(item.quantity, item.weightProductDecimalCount)

            // Discounts show only when the receipt is found and has no global discount; a null
            // receipt leaves the label hidden.
            val receipt = ecrModel.receiptProvider.get(item.receiptId)
            val discountTextView = findViewById<MaterialTextView>(R.id.discountTextView)
            // Hidden first on each bind so a recycled holder never shows a stale discount.
            discountTextView.visibility = View.GONE
            if (receipt?.hasGlobalDiscount() == false) {
                // A null amount passes this check, but the let below then skips it. The amount is
                // shown as an absolute value rounded to two places, so -1.255 shows as 1.26.
                if (item.journalEntryAmountDiscount?.grossAmount?.compareTo(BigDecimal.ZERO) != 0) {
                    item.journalEntryAmountDiscount?.grossAmount?.let {
                        discountTextView.visibility = View.VISIBLE
                        var text = ""
                        if (item.hasAction == true) {
                            text = "${context.getString(R.string.lbl_one_action)} - "
                        }
                        text = text
                            .plus(
                                context.resources.getString(
                                    R.string.order_receipt_line_discount,
                                    quantityFormatter.formatNumberValue(it.abs().setScale(2, BigDecimal.ROUND_HALF_UP))
                                )
                            )
                        discountTextView.text = text
                    }
                }

                // When both kinds of discount are present, this text replaces the amount text.
                if (item.journalEntryPercentDiscount?.percentage?.compareTo(BigDecimal.ZERO) != 0) {
                    item.journalEntryPercentDiscount?.percentage?.let {
                        val percentAmount = PercentFormatter.getString(it.abs())
                        discountTextView.visibility = View.VISIBLE

                        var text = ""
                        if (item.hasAction == true) {
                            text = "${context.getString(R.string.lbl_one_action)} - "
                        }

                        text = text.plus(context.resources.getString(R.string.order_receipt_line_discount, percentAmount))
                        discountTextView.text = text
                    }
                }
            }

            // Price times quantity plus fee times quantity: price 2.50, fee 0.10 and quantity 3
            // give 7.50 + 0.30 = 7.80. A null grossUnitPrice or quantity throws at the !!
            // operators.
            val totalAmount: BigDecimal = (
                (item.grossUnitPrice?.multiply(item.quantity))!! + (
                    item.journalEntryItem?.fee ?: BigDecimal.ZERO
                ).times(item.quantity!!)
                ) ?: BigDecimal.ZERO

            findViewById<MaterialTextView>(R.id.priceTextView)?.text =
                priceFormatter.getSpannableString(totalAmount)

            setOnClickListener { listener(item) }
        }

        private fun formatQuantity(qty: BigDecimal?, weightProductDecimalCount: Int? = null): String {
            if (qty != null) {
                // Rounds half up to the decimal count, or to 2 places when there is none, so
                // 1.2345 with a count of 3 gives 1.235. The value is formatted as a weight only
                // when a count exists.
                val scaledQuantity = qty.setScale(weightProductDecimalCount ?: 2, BigDecimal.ROUND_HALF_UP)
                scaledQuantity?.let {
                    val isWeight = weightProductDecimalCount != null
                    quantityFormatter.formatNumberValue(scaledQuantity, isWeight)?.let { formatted -> return formatted }
                }
            }

            // A dash is shown when the quantity is null or the formatter returns null.
            return "-"
        }
    }
}
