/*
 * EditText that reports back presses, seen before the input method handles them, through
 * onImeBack, which does nothing by default.
 */
package com.torratix.ecr.views

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.widget.EditText

class EditTextBackEvent : EditText {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    var onImeBack: () -> Unit = { }

    override fun onKeyPreIme(keyCode: Int, event: KeyEvent?): Boolean {
        // Detect the back-press
        if (event != null && event.keyCode == KeyEvent.KEYCODE_BACK &&
            event.action == KeyEvent.ACTION_UP) {
            // Firing only on key-up gives one call per press. super still runs, so normal back
            // handling continues.
            onImeBack()
        }
        return super.onKeyPreIme(keyCode, event)
    }
}
