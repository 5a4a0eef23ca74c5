/*
 * Wraps an AlertDialog.Builder that can't be cancelled and shows a done or warning icon depending
 * on success. Title, message and the confirm action are applied to the builder, and show() builds
 * and displays the dialog from whatever the builder holds at that moment. Changes made after
 * show() go only to the builder, so they reach a dialog only on a later show().
 */
package com.torratix.ecr.views

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import com.torratix.ecr.R
import com.torratix.ecr.extensions.showWithFlags

class SoftPosDialog(private val context: Context, private val success: Boolean = false) {
    private var dialog: Dialog? = null
    private var dialogBuilder: AlertDialog.Builder? =
        AlertDialog.Builder(
            context, R.style.ECRAlertDialogs
        )
            .setTitle(context.resources.getString(R.string.button_confirm))
            .setCancelable(false)
            .setIcon(context.resources.getDrawable(if (success) R.drawable.ic_done else R.drawable.ic_warning, null))

    fun setOnConfirm(onConfirm: (() -> Unit)?) { this.onConfirm = onConfirm }
    /**
     * Each assignment sets the OK button on the builder; the click handler reads the property when
     * clicked, so a null action still leaves an OK button that does nothing.
     */
    @set:JvmName("assignOnConfirm") var onConfirm: (() -> Unit)? = null
        set(value) {
            field = value
            dialogBuilder?.setPositiveButton(context.resources.getString(R.string.button_ok)) { _, _ ->
                onConfirm?.invoke()
            }
        }

    fun setMessage(message: String) {
        this.dialogBuilder?.setMessage(message)
    }

    fun setTitle(title: String) {
        this.dialogBuilder?.setTitle(title)
    }

    fun show() {
        this.dialog = this.dialogBuilder?.create()?.showWithFlags()
    }

    fun dismiss() {
        this.dialog?.dismiss()
    }
}
