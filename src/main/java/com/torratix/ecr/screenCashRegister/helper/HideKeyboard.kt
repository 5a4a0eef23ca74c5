/*
 * Asks the input method service to hide the keyboard for this view's window token; nothing happens
 * when the service is not available.
 */
package com.torratix.ecr.screenCashRegister.helper

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager

/** Hides the soft keyboard that this view's window shows. */
fun View.hideKeyboard() {
    val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
    imm?.hideSoftInputFromWindow(windowToken, 0)
}
