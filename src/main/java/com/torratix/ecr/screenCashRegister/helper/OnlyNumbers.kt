/*
 * Sets a numeric, decimal-capable input type on an EditText, both as inputType and as the raw
 * input type.
 */
package com.torratix.ecr.screenCashRegister.helper

import android.text.InputType
import android.widget.EditText

/** Makes the field take digits and the decimal separator only. */
fun EditText.onlyNumbers() {
    inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
    setRawInputType(InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL)
}
