package com.torratix.ecr.screenCashRegister.helper

import android.view.View

/** The same as view.hideKeyboard(), for callers that pass the view. */
fun hideKeyboard(view: View) = view.hideKeyboard()
