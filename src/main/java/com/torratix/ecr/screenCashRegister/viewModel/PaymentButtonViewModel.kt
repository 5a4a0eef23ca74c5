/*
 * Drives one payment button that either requests a proforma or triggers the default payment,
 * depending on isProforma. Only in the payment case does the constructor register a local receiver
 * for order-sum changes. Each change carries a BigDecimal that is drawn on the button as a
 * two-line label: the formatted amount, then the charge text. Until the first change arrives, the
 * button shows only the default method's name. Call destroy when the button goes away so that the
 * receiver is unregistered.
 */
package com.torratix.ecr.screenCashRegister.viewModel

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.style.RelativeSizeSpan
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.torratix.ecr.R
import com.torratix.ecr.formatters.PriceFormatter
import com.torratix.ecrmodel.MainThreadExecutor
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.currency.CurrencyConfigObject
import com.google.android.material.button.MaterialButton
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Locale

class PaymentButtonViewModel(
    val ecrModel: Model,
    val broadcastManager: LocalBroadcastManager,
    val priceFormatter: PriceFormatter,
    val button: MaterialButton,
    val currency: CurrencyConfigObject?,
    val isProforma: Boolean
) {

    // Updates the button with the new order sum on the main thread
    val listener: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // A missing extra, or one that is not a BigDecimal, becomes null, and the broadcast is
            // then ignored.
            val value = (intent?.getSerializableExtra("com.torratix.ecr.CASH_AMOUNT_MOBILE") as? BigDecimal)
            if (value != null) {
                // setValue changes view properties, so it is posted through MainThreadExecutor
                // rather than run inline.
                MainThreadExecutor().execute {
                    setValue(context, value)
                }
            }
        }
    }

    init {
        if (isProforma) {
            button.setOnClickListener {
                val listenerIntent = Intent("com.torratix.ecr.PROFORMA_MOBILE")
                listenerIntent.addCategory("com.torratix.ecr.ORDER")
                broadcastManager.sendBroadcast(listenerIntent)
            }
        } else {
            button.setOnClickListener {
                val listenerIntent = Intent("com.torratix.ecr.TRIGGER_DEFAULT_PAYMENT")
                listenerIntent.addCategory("com.torratix.ecr.ORDER")
                broadcastManager.sendBroadcast(listenerIntent)
            }
            // The receiver matches only intents that carry both this action and the ORDER
            // category, so senders must add that category.
            val filter = IntentFilter("com.torratix.ecr.ORDER_SUM_CHANGED")
            filter.addCategory("com.torratix.ecr.ORDER")
            broadcastManager.registerReceiver(listener, filter)

            val defaultPaymentMethod = ecrModel.configService.config.paymentMethods.getDefaultPaymentMethod()
            // If no default payment method is configured, the button starts with empty text.
            val buttonText = defaultPaymentMethod?.name ?: ""
            button.text = buttonText
        }
    }

    fun destroy() {
        broadcastManager.unregisterReceiver(listener)
    }

    /**
     * The amount is rounded to two places with HALF_UP before formatting, so 12.345 shows as 12.35
     * and 12.344 as 12.34.
     */
    fun setValue(context: Context?, amount: BigDecimal) {
        val amountText = priceFormatter.defaultCurrencyFormattedText(
            amount.setScale(2, RoundingMode.HALF_UP),
            ecrModel
        )
        val label = context?.getString(
            R.string.order_button_charge_default_payment_method,
            ecrModel.configService.config.paymentMethods.getDefaultPaymentMethod()
        )?.uppercase(Locale.getDefault())
        val text = SpannableString("$amountText\n$label")
        // The span starts at the end of the amount, so the newline and the label are drawn at 80%
        // size. For an amount text of length 6, the span covers index 6 to the end.
        text.setSpan(RelativeSizeSpan(0.8f), amountText.length, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        button.ellipsize = TextUtils.TruncateAt.END
        button.maxLines = 2
        button.text = text
        // View.setPadding takes raw pixels, not dp.
        button.setPadding(16, 4, 16, 4)
    }

    companion object {
        const val TAG = "PaymentButtonVM"
    }
}
