/*
 * Shows return-receipt item selections in a RecyclerView list, one row per
 * ReturnIncomingReceiptItemSelection with name, selected quantity, discount and price. One adapter
 * class serves both sides of a two-list picker: the selected flag decides at inflation which pair
 * of move buttons becomes visible, and bind wires that pair to onItemClicked with the quantity to
 * move. New lists arrive through ListAdapter's submitList, where diffCallback matches rows by
 * document item id and compares their contents including the selected quantity.
 */
package com.torratix.ecr.screenWarehouse.warehouseDocument.returnincomingreceipt

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import com.torratix.ecr.R
import com.torratix.ecr.formatters.NumberFormatter
import com.torratix.ecr.formatters.PercentFormatter
import com.torratix.ecr.formatters.PriceFormatter
import com.google.android.material.button.MaterialButton
import com.google.android.material.textview.MaterialTextView

import java.math.BigDecimal

class ReturnIncomingReceiptSelectedItemsAdapter(
    val context: Context,
    private val priceFormatter: PriceFormatter,
    private val numberFormatter: NumberFormatter,
    // true for the list of chosen items (move-left buttons), false for the available ones (move-right buttons)
    private val selected: Boolean = false,
    private val showPrice: Boolean = true
) :
    ListAdapter<ReturnIncomingReceiptItemSelection, ReturnIncomingReceiptSelectedItemsAdapter.ViewHolder>
        (diffCallback) {

    companion object {
        const val TAG = "SelectedItemsAdapter"

        /**
         * Rows keep their identity by the warehouse document item's _id, so the same item with a
         * new quantity counts as a changed row rather than a removal plus an insertion.
         */
        var diffCallback = object : DiffUtil.ItemCallback<ReturnIncomingReceiptItemSelection>() {
            override fun areItemsTheSame(
                oldItem: ReturnIncomingReceiptItemSelection,
                newItem: ReturnIncomingReceiptItemSelection
            ): Boolean {
                return oldItem.warehouseDocumentItem._id == newItem.warehouseDocumentItem._id
            }

            override fun areContentsTheSame(
                oldItem: ReturnIncomingReceiptItemSelection,
                newItem: ReturnIncomingReceiptItemSelection
            ): Boolean {
                // Quantities compare with compareTo so that 2 and 2.00 count as equal; BigDecimal
                // equals would treat the two scales as different and rebind the row.
                return oldItem.warehouseDocumentItem == newItem.warehouseDocumentItem &&
                        oldItem.selectedQuantity.compareTo(newItem.selectedQuantity) == 0
            }
        }
    }

    /**
     * Receives the clicked selection and a quantity: zero for a tap on the row itself, one for a
     * move-one button, and the item's whole selectedQuantity for a move-all button. The default
     * does nothing.
     */
    var onItemClicked: (ReturnIncomingReceiptItemSelection, BigDecimal) -> Unit = { _, _ -> }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.holder_selection_return_incoming_receipt, parent, false)
        // Each holder makes only one pair of move buttons visible. Holders are created here once
        // and then recycled, so the choice is made at inflation rather than in bind.
        if (selected) {
            view.findViewById<MaterialButton>(R.id.moveAllLeftButton).visibility = View.VISIBLE
            view.findViewById<MaterialButton>(R.id.moveOneLeftButton).visibility = View.VISIBLE
        } else {
            view.findViewById<MaterialButton>(R.id.moveAllRightButton).visibility = View.VISIBLE
            view.findViewById<MaterialButton>(R.id.moveOneRightButton).visibility = View.VISIBLE
        }

        if (!showPrice) {
            // GONE also frees the space the price block would take in the row.
            view.findViewById<LinearLayout>(R.id.priceView).visibility = View.GONE
        }

        return ViewHolder(view, priceFormatter, numberFormatter)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = getItem(position)
        // bind captures the onItemClicked value current at that moment, so replacing the lambda
        // later only reaches rows bound after the change.
        holder.bind(item, selected, onItemClicked)
    }

    override fun onViewDetachedFromWindow(holder: ViewHolder) {
        super.onViewDetachedFromWindow(holder)
        // Stops any running animation on the row so a recycled view is not reattached partway
        // through an old animation.
        holder.itemView.clearAnimation()
    }

    class ViewHolder(
        itemView: View,
        private val priceFormatter: PriceFormatter,
        private val numberFormatter: NumberFormatter
    ) :
        RecyclerView.ViewHolder(itemView) {

        fun bind(
            item: ReturnIncomingReceiptItemSelection,
            selected: Boolean?,
            clickedListener: (ReturnIncomingReceiptItemSelection, BigDecimal) -> Unit
        ) {
            itemView.findViewById<MaterialTextView>(R.id.nameTextView)?.text =
                item.warehouseDocumentItem.productName

            // The selected quantity is rounded half-up to two places before formatting, e.g. 1.005
            // becomes 1.01 and 3 becomes 3.00.
            itemView.findViewById<MaterialTextView>(R.id.quantityTextView)?.text =
                (item.selectedQuantity
                    .setScale(2, BigDecimal.ROUND_HALF_UP)
                    ?.let {
                        numberFormatter.formatNumberValue(it)
                    } ?: "-")

            // Hidden first because holders are recycled; without this, a row with no discount
            // could keep the text and visibility left by a previously bound discounted row.
            itemView.findViewById<MaterialTextView>(R.id.discountTextView).visibility = View.GONE

            // A non-zero amount discount shows as the amount rounded half-up to two places, e.g.
            // 0.456 shows as 0.46.
            if (item.selectedAmountDiscount.compareTo(BigDecimal.ZERO) != 0) {
                itemView.findViewById<MaterialTextView>(R.id.discountTextView).visibility = View.VISIBLE
                itemView.findViewById<MaterialTextView>(R.id.discountTextView).text =
                    itemView.context.resources.getString(
                        R.string.order_receipt_line_discount,
                        numberFormatter.formatNumberValue(
                            item.selectedAmountDiscount.setScale(2, BigDecimal.ROUND_HALF_UP)
                        )
                    )
            }

            // When the document item also has a non-zero discount percentage, its text overwrites
            // the amount text set above, so a percentage wins over an amount. The sign is dropped
            // with abs, so -10 and 10 both pass 10.00 to PercentFormatter.
            val discountPercentage = item.warehouseDocumentItem.discountPercentage
            if (discountPercentage != null) {
                if (discountPercentage.compareTo(BigDecimal.ZERO) != 0) {
                    var discountText = PercentFormatter.getString(discountPercentage.setScale(2, BigDecimal.ROUND_HALF_UP).abs())
                    itemView.findViewById<MaterialTextView>(R.id.discountTextView).visibility = View.VISIBLE
                    itemView.findViewById<MaterialTextView>(R.id.discountTextView).text =
                        itemView.context.resources.getString(R.string.order_receipt_line_discount, discountText)
                }
            }

            Log.d("SelectedItemsAdapter", "item.price: " + item.getItemSelectionPrice())
            // The row price comes from the selection's getItemSelectionPrice, not straight from
            // the document item, and is shown as the formatter's spannable text.
            itemView.findViewById<MaterialTextView>(R.id.priceTextView)?.text =
                priceFormatter.getSpannableString(item.getItemSelectionPrice())

            // A tap on the row body reports zero, which the listener can tell apart from the move
            // buttons.
            itemView.setOnClickListener { clickedListener(item, BigDecimal.ZERO) }

            // Listeners go only on the pair made visible in onCreateViewHolder; any value other
            // than false, null included, takes the left-button branch.
            if (selected == false) {
                itemView.findViewById<MaterialButton>(R.id.moveOneRightButton)
                    .setOnClickListener { clickedListener(item, BigDecimal.ONE) }
                itemView.findViewById<MaterialButton>(R.id.moveAllRightButton)
                    .setOnClickListener { clickedListener(item, item.selectedQuantity) }
            } else {
                itemView.findViewById<MaterialButton>(R.id.moveOneLeftButton)
                    .setOnClickListener { clickedListener(item, BigDecimal.ONE) }
                itemView.findViewById<MaterialButton>(R.id.moveAllLeftButton)
                    .setOnClickListener { clickedListener(item, item.selectedQuantity) }
            }
        }
    }
}
