/*
 * Builds a confirmation prompt on a non-cancelable AlertDialog.Builder. Its confirm button appears
 * once onConfirm is assigned, and its cancel button closes the dialog unless onCancel adds a
 * callback. show() keeps the created dialog so dismiss() can close it later.
 */
package com.torratix.ecr.views

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import com.torratix.ecr.R
import com.torratix.ecr.extensions.showWithFlags

class ConfirmDialog(private val context: Context) {
    /**
     * Holds the dialog from the most recent show(). It is null before then, so dismiss() does
     * nothing.
     */
    private var dialog: Dialog? = null
    private var dialogBuilder: AlertDialog.Builder? = AlertDialog.Builder(context, R.style.ECRAlertDialogs)
        .setTitle(context.resources.getString(R.string.button_confirm))
        .setCancelable(false)
        .setIcon(context.resources.getDrawable(R.drawable.ic_warning, null))
        .setNeutralButton(context.resources.getString(R.string.button_cancel), null)

    fun setOnConfirm(onConfirm: (() -> Unit)?) { this.onConfirm = onConfirm }
    @set:JvmName("assignOnConfirm") var onConfirm: (() -> Unit)? = null
        set(value) {
            field = value
            dialogBuilder?.setPositiveButton(context.resources.getString(R.string.button_confirm)) { _,_ -> onConfirm?.invoke() }
        }

    fun setOnCancel(onCancel: (() -> Unit)?) { this.onCancel = onCancel }
    @set:JvmName("assignOnCancel") var onCancel: (() -> Unit)? = null
        set(value) {
            field = value
            dialogBuilder?.setNeutralButton(context.resources.getString(R.string.button_cancel)) {_,_ -> onCancel?.invoke() }
        }

    fun setMessage(message: String) {
        dialogBuilder?.setMessage(message)
    }

    fun setTitle(title: String) {
        dialogBuilder?.setTitle(title)
    }

    fun hideNeutralButton() {
        // An empty label makes AlertDialog leave the neutral button out. Assigning onCancel
        // afterward brings the button back.
        dialogBuilder?.setNeutralButton("", null)
    }

    fun show() {
        dialog = dialogBuilder?.create()?.showWithFlags()
    }

    fun dismiss() {
        dialog?.dismiss()
    }
}
