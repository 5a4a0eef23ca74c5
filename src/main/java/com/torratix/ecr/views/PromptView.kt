/*
 * Shows a modal prompt with one text field of at most 16 characters and passes the entered text to
 * a callback. Each show() builds a new dialog. Confirm with non-empty text calls confirm and
 * dismisses the dialog. Confirm with empty text reports a message through error, if one was given.
 * Cancel calls the optional cancel and dismisses. Enter or Done on the keyboard presses the
 * confirm button, so both paths run the same check.
 */
package com.torratix.ecr.views

import android.app.AlertDialog
import android.content.Context
import android.text.InputFilter
import android.view.KeyEvent
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import com.torratix.ecr.R

/**
 * Simple prompt view.
 *
 * Usage:
 * <pre>
 * PromptView(context, "Prompt title",
 * confirm = { text -> usePromptedText(text) })
 * </pre>
 */
class PromptView(
    val context: Context,
    val title: String,
    val error: ((String) -> Unit)? = null,
    val confirm: ((String) -> Unit),
    val cancel: (() -> Unit)? = null
) {

    /**
     * Show with optional pre-filled text.
     */
    fun show(text: String? = null) {
        val alert = AlertDialog.Builder(context, R.style.ECRAlertDialogs)
        alert.setTitle(title)

        val input = EditText(context)
        input.setText(text)
        input.setSingleLine(true)
        // The limit is set after setText, so it restricts what the user types.
        input.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(16))

        val layout = FrameLayout(context)
        layout.addView(input)

        val params = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        val horizontalMargin = context.resources.getDimensionPixelSize(R.dimen.standard_margin)
        // These margins work only because this layout is wrapped in the outer frame below, which
        // reads its layout params.
        params.setMargins(horizontalMargin, 0, horizontalMargin, 0)
        layout.layoutParams = params

        /* Wrap the layout with margins in an outer frame layout */
        val frameLayout = FrameLayout(context)
        frameLayout.addView(layout)

        alert.setView(frameLayout)

        alert.setPositiveButton(
            context.resources.getString(R.string.prompt_view_confirm)
        ) { dialog, _ ->
            if (input.text.isNotEmpty()) {
                // Qualified so that it calls the constructor's confirm property from inside the
                // button lambda.
                this@PromptView.confirm(input.text.toString())
                dialog.dismiss()
            } else {
                // With no error callback, empty input produces no message.
                error?.invoke(context.resources.getString(R.string.error_field_empty))
            }
        }

        alert.setNeutralButton(
            context.resources.getString(R.string.prompt_view_cancel)
        ) { dialog, _ ->
            cancel?.invoke()
            dialog.dismiss()
        }

        val dialog = alert.create()

        // Asks for the soft keyboard to be visible as soon as the dialog opens.
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        dialog.show()

        // Enter or Done acts as the confirm button; Enter's up event, which comes here after its
        // down event, is only consumed. The listener is attached after show().
        input.setOnEditorActionListener { _, actionId, event ->
            if (event?.keyCode == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE) {
                // getButton only returns the button once the dialog has been shown. That is why
                // this listener is attached after show().
                if (event?.action != KeyEvent.ACTION_UP) dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
                true
            } else {
                false
            }
        }

        // Focus goes to the field so that typing and the keyboard target it at once.
        input.requestFocus()
    }
}
