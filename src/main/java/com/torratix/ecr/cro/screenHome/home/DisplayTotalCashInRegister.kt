package com.torratix.ecr.cro.screenHome.home

import android.text.SpannableString
import com.torratix.ecr.cro.R
import com.google.android.material.textview.MaterialTextView

/**
 * Helpers that centralize UI updates for the total cash display used by [HomeFragmentCro].
 */

/**
 * Displays total cash in register.
 *
 * Using accessView so that the view operation is submitted through [HomeFragmentCro].
 */
internal fun HomeFragmentCro.displayTotalCashInRegister(cash: SpannableString) =
        accessView {
            // The `!!` throws if the fragment has no view when the block runs; the missing
            // `deposit` view is tolerated by the safe call.
            view!!.findViewById<MaterialTextView>(R.id.deposit)?.text = cash
        }
