/*
 * Lists receipt lines with a chosen quantity in a RecyclerView, for one side of a two-sided move;
 * the selected flag decides whether the move-right or the move-left button pair is used.
 * ListAdapter diffs items by journal entry item id and compares their contents by receipt line and
 * numeric quantity. Each bind fills in the name, quantity, discount and price, looking up the
 * receipt through the model to pick the net or gross price. Clicks go to onItemClicked with a
 * quantity, and each bind captures the lambda current at that moment, so set it before rows are
 * bound.
 */
package com.torratix.ecr.screenCashRegister.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.torratix.ecr.R
import com.torratix.ecr.formatters.NumberFormatter
import com.torratix.ecr.formatters.PercentFormatter
import com.torratix.ecr.formatters.PriceFormatter
import com.torratix.ecr.screenCashRegister.model.ReceiptLineSelection
import com.torratix.ecrmodel.Model
import com.google.android.material.button.MaterialButton
import com.google.android.material.textview.MaterialTextView
import java.math.BigDecimal

class SelectedReceiptLinesAdapter(
    val context: Context,
    private val priceFormatter: PriceFormatter,
    private val numberFormatter: NumberFormatter,
    private val selected: Boolean = false,
    private val ecrModel: Model
) : ListAdapter<ReceiptLineSelection, SelectedReceiptLinesAdapter.ViewHolder>(diffCallback) {

    companion object {
        const val TAG = "SplitBillAdapter"

        var diffCallback: DiffUtil.ItemCallback<ReceiptLineSelection> = object : DiffUtil.ItemCallback<ReceiptLineSelection>() {
            override fun areItemsTheSame(oldItem: ReceiptLineSelection, newItem: ReceiptLineSelection): Boolean {
                // Ids are compared as nullable values, so two items that both lack a journal entry
                // item count as the same item.
                return oldItem.receiptLine.journalEntryItem?._id == newItem.receiptLine.journalEntryItem?._id
            }

            // Same receipt line and same selected quantity
            override fun areContentsTheSame(oldItem: ReceiptLineSelection, newItem: ReceiptLineSelection): Boolean {
                // compareTo is used instead of equals because BigDecimal equals also checks scale:
                // 1 and 1.00 match here but would not with equals.
                return (oldItem.receiptLine == newItem.receiptLine &&
                        (oldItem.selectedQuantity.compareTo(newItem.selectedQuantity) == 0))
            }
        }
    }

    /**
     * The second argument is the quantity to move: zero for a tap on the row, one for a move-one
     * button, and the line's whole selected quantity for a move-all button.
     */
    var onItemClicked: (ReceiptLineSelection, quantity: BigDecimal) -> Unit = { _, _ -> }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater
            .from(parent.context)
            .inflate(R.layout.holder_selection_return_incoming_receipt, parent, false)
        // Only one button pair is made visible, and the other pair keeps the visibility set in the
        // layout. Since selected never changes for an adapter, setting this once when the view is
        // created holds for every row it later shows.
        if (selected == false) {
            view.findViewById<MaterialButton>(R.id.moveAllRightButton).visibility = View.VISIBLE
            view.findViewById<MaterialButton>(R.id.moveOneRightButton).visibility= View.VISIBLE
        } else {
            view.findViewById<MaterialButton>(R.id.moveAllLeftButton).visibility = View.VISIBLE
            view.findViewById<MaterialButton>(R.id.moveOneLeftButton).visibility= View.VISIBLE
        }
        return ViewHolder(view, priceFormatter, numberFormatter, ecrModel)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = getItem(position)
        holder.bind(item, selected, onItemClicked)
    }

    /**
     * Stops any running animation so it does not carry over when the view is reused for another
     * row.
     */
    override fun onViewDetachedFromWindow(holder: ViewHolder) {
        super.onViewDetachedFromWindow(holder)
        holder.itemView.clearAnimation()
    }

    class ViewHolder(
        itemView: View,
        private val priceFormatter: PriceFormatter,
        private val numberFormatter: NumberFormatter,
        private val ecrModel: Model
    ) : RecyclerView.ViewHolder(itemView) {
        fun bind(
            item: ReceiptLineSelection,
            selected: Boolean?,
            clickedListener: (ReceiptLineSelection, qunatity: BigDecimal) -> Unit
        ) {
            with(itemView) {
                findViewById<MaterialTextView>(R.id.nameTextView)?.text = item.receiptLine.description
                // The quantity is rounded half-up to two decimals before formatting, so 1.005
                // shows as 1.01.
                findViewById<MaterialTextView>(R.id.quantityTextView)?.text = item.selectedQuantity.setScale(2, BigDecimal.ROUND_HALF_UP)?.let { numberFormatter.formatNumberValue(it) }?: "-"

                // Reset to hidden first, because the holder may be recycled from a row that showed
                // a discount. The view becomes visible again only when a non-zero discount applies
                // below.
                findViewById<MaterialTextView>(R.id.discountTextView).visibility = View.GONE
                val receiptId = item.receiptLine.receiptId
                val receipt = ecrModel.receiptProvider.get(receiptId)
                findViewById<MaterialTextView>(R.id.discountTextView).visibility = View.GONE

                if (receipt != null && !receipt.hasGlobalDiscount()) {
                    // only if receipt isn't discounted
                    if (item.selectedAmountDiscount.compareTo(BigDecimal.ZERO) != 0) {
                        findViewById<MaterialTextView>(R.id.discountTextView).visibility = View.VISIBLE
                        findViewById<MaterialTextView>(R.id.discountTextView).text = resources.getString(
                            R.string.order_receipt_line_discount,
                            numberFormatter.formatNumberValue(item.selectedAmountDiscount.setScale(2, BigDecimal.ROUND_HALF_UP))
                        )
                    }
                    // This runs after the amount discount, so when both are non-zero the
                    // percentage text replaces the amount text. For example, a 2.50 amount with 10
                    // percent shows the 10.00 percent string.
                    item.receiptLine.journalEntryPercentDiscount?.percentage?.let { discount ->
                        if (discount.compareTo(BigDecimal.ZERO) != 0) {
                            // abs makes a negative stored percentage display as positive, so -15
                            // shows as 15.00.
                            val discountStr = PercentFormatter.getString(discount.setScale(2, BigDecimal.ROUND_HALF_UP).abs())
                            findViewById<MaterialTextView>(R.id.discountTextView).visibility = View.VISIBLE
                            findViewById<MaterialTextView>(R.id.discountTextView).text = resources.getString(
                                R.string.order_receipt_line_discount,
                                discountStr
                            )
                        }
                    }

                    findViewById<MaterialTextView>(R.id.priceTextView)?.text = priceFormatter.getSpannableString(item.receiptLineSelectionPrice)

                } else {
                    // receipt is missing or discounted, show gross price
                    findViewById<MaterialTextView>(R.id.priceTextView)?.text = priceFormatter.getSpannableString(item.receiptLineSelectionGrossPrice)
                }


                // A tap on the row itself reports zero as the quantity, unlike the buttons.
                setOnClickListener {
                    clickedListener(item, BigDecimal.ZERO)
                }
                // The listeners are attached to the same button pair that onCreateViewHolder made
                // visible for this adapter's selected value.
                if (selected == false) {
                    findViewById<MaterialButton>(R.id.moveOneRightButton).setOnClickListener {
                        clickedListener(item, BigDecimal.ONE)
                    }
                    findViewById<MaterialButton>(R.id.moveAllRightButton).setOnClickListener {
                        clickedListener(item, item.selectedQuantity)
                    }
                } else {
                    findViewById<MaterialButton>(R.id.moveOneLeftButton).setOnClickListener {
                        clickedListener(item, BigDecimal.ONE)
                    }
                    findViewById<MaterialButton>(R.id.moveAllLeftButton).setOnClickListener {
                        clickedListener(item, item.selectedQuantity)
                    }
                }
            }
        }
    }
}
