package com.torratix.ecr.screenCashRegister.helper

import android.widget.EditText

/** The same as editText.onlyNumbers(), for callers that pass the field. */
fun onlyNumbers(editText: EditText) = editText.onlyNumbers()
