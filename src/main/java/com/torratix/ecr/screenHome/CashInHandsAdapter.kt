/*
 * Lists currencies, one row each, with the current shift's cash balance for that currency. The
 * model and shift start time are handed to each holder when it is created. Each bind asks the
 * report provider for the balance through a callback. A zero balance hides the label and amount;
 * any other balance shows them, and a non-null one fills them with formatted text.
 */
package com.torratix.ecr.screenHome

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.torratix.ecr.Application
import com.torratix.ecr.R
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.currency.CurrencyConfigObject
import com.google.android.material.textview.MaterialTextView
import java.math.BigDecimal
import java.util.Date

class CashInHandsAdapter : ListAdapter<CurrencyConfigObject, CashInHandsAdapter.ViewHolder>(diffCallback) {

    /**
     * Copied into each ViewHolder at creation, so set this and shiftOpenTime before the list first
     * lays out; later assignments only reach newly created holders.
     */
    var ecrModel: Model? = null
    var shiftOpenTime: Date? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        val itemView: View = layoutInflater.inflate(R.layout.holder_cash_in_hand_item, parent, false)
        return ViewHolder(itemView, ecrModel, shiftOpenTime)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val currency: CurrencyConfigObject? = getItem(position)
        if (currency != null) {
            holder.bind(currency)
        }
    }

    class ViewHolder(itemView: View,
                     val ecrModel: Model?,
                     val shiftOpenTime: Date?) : RecyclerView.ViewHolder(itemView) {

        fun bind(item: CurrencyConfigObject) {
            val currencyCode = item.code
            // Rows whose currency has no code skip the balance lookup, and the miss is logged.
            if (currencyCode == null) {
                Log.e(TAG, "ViewHolder, bind: code was null")
                return
            }
            // Null when the model or its settings provider is absent, and passed through to the
            // report query as is.
            val trainingMode = ecrModel?.settingsProvider?.trainingMode
            if (ecrModel != null) {
                ecrModel.reportProvider?.getCurrentShiftSpecifiedCurrencyCashBalance(
                    trainingMode,
                    shiftOpenTime,
                    currencyCode) { balance ->
                    if (balance?.compareTo(BigDecimal.ZERO) == 0) {
                        itemView.findViewById<MaterialTextView>(R.id.balanceInHandLabel).visibility = View.GONE
                        itemView.findViewById<MaterialTextView>(R.id.balanceInHand).visibility = View.GONE
                    } else {
                        itemView.findViewById<MaterialTextView>(R.id.balanceInHandLabel).visibility = View.VISIBLE
                        itemView.findViewById<MaterialTextView>(R.id.balanceInHand).visibility = View.VISIBLE
                        // A null balance fails the zero test above, so both views become visible
                        // but their text is left unchanged.
                        if (balance != null) {
                            // Falls back to precision 0 when the currency code is not found.
                            val cashPrecision =
                                ecrModel.currenciesManager.getFromCode(currencyCode)?.cashPrecison ?: 0
                            // Yields null, and so a cleared amount, when the model's application
                            // context is not the app's Application class.
                            val priceSpannableString= ((ecrModel.applicationContext as? Application)
                                ?.formatterRegistry?.priceFormatter?.getSpannableString(
                                    balance, cashPrecision
                                ))
                            val currencyLabel = ecrModel.currenciesManager.getFromCode(currencyCode)
                                ?.getLabel(itemView.context.resources)
                            itemView.findViewById<MaterialTextView>(R.id.balanceInHandLabel).text = "$currencyLabel: "
                            itemView.findViewById<MaterialTextView>(R.id.balanceInHand).text = priceSpannableString

                        }
                    }
                }
            }
        }
    }

    companion object {
        const val TAG = "CashInHandsAdapter"

        var diffCallback: DiffUtil.ItemCallback<CurrencyConfigObject> =
            object : DiffUtil.ItemCallback<CurrencyConfigObject>() {
                // Both checks compare only id, so an entry whose other fields change but whose id
                // stays the same is treated as unchanged and its row is not rebound by submitList.
                override fun areItemsTheSame(
                    oldItem: CurrencyConfigObject, newItem: CurrencyConfigObject
                ): Boolean {
                    return oldItem.id == newItem.id
                }

                override fun areContentsTheSame(
                    oldItem: CurrencyConfigObject, newItem: CurrencyConfigObject
                ): Boolean {
                    return oldItem.id == newItem.id
                }
            }
    }
}
