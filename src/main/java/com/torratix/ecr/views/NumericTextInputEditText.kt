/*
 * A Material TextInputEditText subclass that forwards the three standard view constructors, so it
 * can be inflated from XML or made in code; it overrides nothing.
 */
package com.torratix.ecr.views

import android.content.Context
import android.util.AttributeSet
import com.google.android.material.textfield.TextInputEditText

/**
 * Text field of an amount, a rate or a percentage; its text is rewritten by a NumericTextWatcher
 * from the keys typed, so the field itself adds no behaviour of its own.
 */
class NumericTextInputEditText : TextInputEditText {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
}
