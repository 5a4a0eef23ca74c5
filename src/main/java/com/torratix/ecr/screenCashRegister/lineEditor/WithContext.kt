package com.torratix.ecr.screenCashRegister.lineEditor

import android.content.Context
import androidx.fragment.app.Fragment

/**
 * Runs the block with the fragment's context; nothing runs (null is returned) while the fragment is
 * not attached.
 */
fun <T> Fragment.withContext(block: (Context) -> T): T? = context?.let(block)
