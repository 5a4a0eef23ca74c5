/*
 * Takes the current shift balance, formats it with the dashboard decimal count, and appends the
 * currency symbol. It then sets the result in bold on the balanceInHand label from a main-scope
 * coroutine and asks the fragment to resize that text.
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

internal class CashBalanceCallback(
    private val homeFragment: HomeFragmentCro,
    private val currencySymbol: String
    ) : (BigDecimal?) -> Unit {

    override fun invoke(balance: BigDecimal?) {
        // A null balance skips every step, so the label keeps its previous text.
        balance?.let {
            val strVal = homeFragment.priceFormatter.getString(
                it,
                homeFragment.DEFAULT_DECIMAL_FOR_DASHBOARD_BALANCE
            )

            // The bold span runs from 0 to the full length, covering both the number and the
            // symbol.
            val currentShiftBalance = SpannableString("$strVal $currencySymbol").apply {
                setSpan(StyleSpan(Typeface.BOLD), 0, length, SPAN_EXCLUSIVE_EXCLUSIVE)
            }

            MainScope().launch {
                homeFragment.accessView {
                    // The text is set before checkAndAdjustBalanceInHandText runs, so the size
                    // check sees the new string. The !! assumes the fragment still has a view at
                    // this point.
                    homeFragment.view!!.findViewById<MaterialTextView>(R.id.balanceInHand)?.text = currentShiftBalance

                    // Call the function to check and adjust the size of the balance in hand text
                    homeFragment.checkAndAdjustBalanceInHandText()
                }
            }
        }

    }
}
