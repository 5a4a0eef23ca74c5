/*
 * Shows one amount field per payment method for splitting a payment across several methods. Each
 * row's field displays the output of the CurrencyRateBuilder paired with that method by name in
 * rateBuilders. The soft keyboard is off, so a focused field is passed to onFocusChange for the
 * host to fill. The field's end icon resets that builder to zero and reports it through
 * onResetInput. Both callbacks and rateBuilders are read only when a row binds, so a change shows
 * up only in rows bound afterwards.
 */
package com.torratix.ecr.screenCashRegister.adapter

import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.torratix.ecr.R
import com.torratix.ecr.screenCashRegister.helper.CurrencyRateBuilder
import com.torratix.ecrmodel.config.entities.PaymentMethod
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import java.math.BigDecimal

class SplitAmountAdapter: ListAdapter<PaymentMethod, SplitAmountAdapter.ViewHolder>(diffCallback) {

    var rateBuilders: List<Pair<PaymentMethod, CurrencyRateBuilder?>> = arrayListOf() // <PaymentMethod, RateBuilder>

    var onFocusChange: (PaymentMethod, TextInputEditText) -> Unit = { _, _ -> }
    var onResetInput: (CurrencyRateBuilder) -> Unit = { }

    companion object {
        /**
         * Contents count as unchanged whenever ids match, so a method that keeps its id but
         * changes its name is not rebound by a list diff.
         */
        var diffCallback = object : DiffUtil.ItemCallback<PaymentMethod>() {
            override fun areItemsTheSame(oldItem: PaymentMethod, newItem: PaymentMethod): Boolean = oldItem.id == newItem.id
            override fun areContentsTheSame(oldItem: PaymentMethod, newItem: PaymentMethod): Boolean = oldItem.id == newItem.id
        }
    }


    /**
     * Every holder reads the current rateBuilders when it binds, so assigning a new list later
     * reaches holders already created.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SplitAmountAdapter.ViewHolder
            = SplitAmountAdapter.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.holder_split_amount, parent, false)) { rateBuilders }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
         // getItem returns null for an empty list, and the null check skips the bind.
         getItem(position)?.let{
             holder.bind(it, onFocusChange, onResetInput)
         }
    }



    class ViewHolder(itemView: View, private val rateInputBuilders: () -> List<Pair<PaymentMethod, CurrencyRateBuilder?>>): RecyclerView.ViewHolder(itemView) {

        /**
         * A payment method may have no rate builder; then the field is cleared and the end icon
         * does nothing.
         */
        fun bind(item: PaymentMethod, listener: (PaymentMethod, TextInputEditText) -> Unit, resetListener: (CurrencyRateBuilder) -> Unit) {
            with(itemView) {
                findViewById<TextInputLayout>(R.id.paymentTextInputLayout).hint = item.name

                // Holders are recycled, so the text and end icon handler are cleared first;
                // otherwise a method with no builder would show the last row's amount and reset
                // its builder.
                findViewById<TextInputEditText>(R.id.paymentAmount).setText(null)
                findViewById<TextInputLayout>(R.id.paymentTextInputLayout).setEndIconOnClickListener(null)
                // Pairs are matched on method name, not id; if two pairs share a name, the last
                // one sets the text and the end icon handler.
                rateInputBuilders().forEach { inputBuilder -> // == Pair(paymentMethod, RateBuilder)
                    if (inputBuilder.first.name == item.name) {
                        findViewById<TextInputEditText>(R.id.paymentAmount).setText(inputBuilder.second?.output())

                        // Resets the builder to zero, shows its new output, then calls
                        // resetListener only when a builder is present.
                        findViewById<TextInputLayout>(R.id.paymentTextInputLayout).setEndIconOnClickListener {
                            inputBuilder.second?.reset(BigDecimal.ZERO)
                            findViewById<TextInputEditText>(R.id.paymentAmount).setText(inputBuilder.second?.output())
                            inputBuilder.second?.also(resetListener)
                        }
                    }
                }

                // no soft keyboard input for the amount field
                findViewById<TextInputEditText?>(R.id.paymentAmount)?.setInputType(InputType.TYPE_NULL)
                // Each bind replaces the earlier listener, so a recycled row reports only its
                // current item, and only when focus is gained.
                findViewById<TextInputEditText?>(R.id.paymentAmount)?.setOnFocusChangeListener { _, hasFocus ->
                    if (hasFocus) listener(item, findViewById(R.id.paymentAmount))
                }
            }
        }
    }
}
