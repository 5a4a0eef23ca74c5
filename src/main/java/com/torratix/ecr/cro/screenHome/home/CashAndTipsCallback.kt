/*
 * Takes the current shift's cash balance and fills the home screen's cash and tip labels. When
 * showTipFeature() is true, it first asks the report provider for the cash tip total and for the
 * overall tip total, and each answer arrives in its own lambda. Each value is formatted with the
 * dashboard decimal count, followed by a space and the currency symbol, bolded, and set on its
 * text view from a main-scope coroutine.
 */
package com.torratix.ecr.cro.screenHome.home

import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
import android.text.style.StyleSpan
import com.torratix.ecr.cro.R
import com.google.android.material.textview.MaterialTextView
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import java.math.BigDecimal

internal class CashAndTipsCallback(
    private val homeFragment: HomeFragmentCro,
    private val currencySymbol: String
    ) : (BigDecimal?) -> Unit {
    override fun invoke(cashBalance: BigDecimal?) {
        // Starts at zero, so the cash label shows the plain balance when the tip feature is off or
        // no cash tip total comes back.
        var cashTipsInHand = BigDecimal.ZERO
        if (homeFragment.showTipFeature()) {
        homeFragment.ecrModel.reportProvider.getCurrentShiftTipsTotalByPaymentType("Cash"
        ) {
            it?.let {
                // Stored for the cash-in-hand sum below. The sum includes it only if the provider
                // has invoked this lambda before the cashBalance block runs.
                cashTipsInHand = it
                val strVal = homeFragment.priceFormatter.getString(
                    it,
                    homeFragment.DEFAULT_DECIMAL_FOR_DASHBOARD_BALANCE
                )
                val currentShiftCashTips = SpannableString("$strVal $currencySymbol").apply {
                    setSpan(StyleSpan(Typeface.BOLD), 0, length, SPAN_EXCLUSIVE_EXCLUSIVE)
                }
                // The label is updated in a coroutine on the main scope, not directly inside the
                // provider's callback.
                MainScope().launch {
                    homeFragment.accessView {
                        // The !! assumes the fragment's view exists when this runs. The ?. only
                        // covers a missing tipsCashInHand view.
                        homeFragment.view!!.findViewById<MaterialTextView>(R.id.tipsCashInHand)?.text = currentShiftCashTips
                    }
                }
            }
        }
        // With no payment type argument, this total feeds the tipsInHand label rather than the
        // cash-only one.
        homeFragment.ecrModel.reportProvider.getCurrentShiftTipsTotalByPaymentType {
            it?.let {
                val strVal = homeFragment.priceFormatter.getString(
                    it,
                    homeFragment.DEFAULT_DECIMAL_FOR_DASHBOARD_BALANCE
                )
                val totalTips = SpannableString("$strVal $currencySymbol").apply {
                    setSpan(StyleSpan(Typeface.BOLD), 0, length, SPAN_EXCLUSIVE_EXCLUSIVE)
                }
                MainScope().launch {
                    homeFragment.accessView {
                        homeFragment.view!!.findViewById<MaterialTextView>(R.id.tipsInHand)?.text = totalTips
                    }
                }
            }
        }
        }
        // A null balance leaves the cash label unchanged. For example, a balance of 100 with cash
        // tips of 15 is formatted as 115 and then the symbol.
        cashBalance?.let {
            val strVal = homeFragment.priceFormatter.getString(
                it.add(cashTipsInHand),
                homeFragment.DEFAULT_DECIMAL_FOR_DASHBOARD_BALANCE
            )

            val currentShiftCash = SpannableString("$strVal $currencySymbol").apply {
                setSpan(StyleSpan(Typeface.BOLD), 0, length, SPAN_EXCLUSIVE_EXCLUSIVE)
            }

            MainScope().launch {
                homeFragment.accessView {
                    homeFragment.view!!.findViewById<MaterialTextView>(R.id.cashInHand)?.text = currentShiftCash
                }
            }
        }
    }
}
