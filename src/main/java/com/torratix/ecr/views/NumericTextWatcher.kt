package com.torratix.ecr.views

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import com.torratix.ecr.screenCashRegister.helper.InputBuilder

class NumericTextWatcher(
    private val inputBuilder: InputBuilder,
    private val editText: EditText
) : TextWatcher {

    fun setSuffix(suffix: String?) { this.suffix = suffix }
    @set:JvmName("assignSuffix") var suffix: String? = null

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

        // a lone dash is left as typed when dashes count as zero
        if (inputBuilder.dashAsZero && "-" == s.toString()) {
            return
        }

        if (s.toString().isNotEmpty()) {
            // Get the last character in the input and update the input
            var input = s.toString()
            // The shown suffix is stripped first, so the last character taken is the typed one.
            input = input.replace(" $suffix", "")
            val character = input[input.length - 1]
            // count == 0 means characters were deleted, not inserted.
            if (count == 0) {
                inputBuilder.removeLast()
            } else {
                inputBuilder.add(character.toString())
            }
        } else {
            // Empty text: drop the last character of the input
            inputBuilder.removeLast()
        }
        // The listener is detached while the text is rewritten; otherwise setText would call
        // onTextChanged again and loop.
        editText.removeTextChangedListener(this)
        editText.setText(if (suffix == null) inputBuilder.output() else "${inputBuilder.output()} $suffix")
        editText.addTextChangedListener(this)
        // Keeps the cursor at the end so the next key appends.
        editText.setSelection(editText.length())
    }

    override fun afterTextChanged(s: Editable?) {

    }
}
