/*
 * Wraps a styled, non-cancelable AlertDialog.Builder for delete confirmations. The builder starts
 * with a title, a message, a warning icon and a cancel button that only closes the dialog. Callers
 * assign callbacks and text, then call show(), which builds a new dialog from the builder each
 * time. The delete button exists only after onConfirm is assigned.
 */
package com.torratix.ecr.views

import android.app.AlertDialog
import android.content.Context
import androidx.annotation.StringRes
import com.torratix.ecr.R
import com.torratix.ecr.extensions.showWithFlags

class ConfirmDeleteDialog(private val context: Context) {
    private var dialogBuilder: AlertDialog.Builder? = AlertDialog.Builder(context, R.style.ECRAlertDialogs)
            .setTitle(context.resources.getString(R.string.confirmation_delete_title))
            .setMessage(context.resources.getString(R.string.confirmation_delete_message))
            .setCancelable(false)
            .setIcon(context.resources.getDrawable(R.drawable.ic_warning, null))
            .setNeutralButton(context.resources.getString(R.string.button_cancel), null)

    fun setOnConfirm(onConfirm: (() -> Unit)?) { this.onConfirm = onConfirm }
    /**
     * Each assignment re-registers the negative button with the default delete label, replacing
     * any text set earlier by setNegativeButtonText. The click handler reads the property when
     * clicked, so a later reassignment takes effect.
     */
    @set:JvmName("assignOnConfirm") var onConfirm: (() -> Unit)? = null
        set(value) {
            field = value
            dialogBuilder?.setNegativeButton(context.resources.getString(R.string.button_delete)) { _,_ ->
                onConfirm?.invoke()
            }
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

    fun setMessage(@StringRes messageId: Int, vararg formatArgs: Any?) {
        setMessage(context.getString(messageId, *formatArgs))
    }

    fun setTitle(title: String) {
        dialogBuilder?.setTitle(title)
    }

    /**
     * Call this after assigning onConfirm, or that setter restores the default label.
     */
    fun setNegativeButtonText(negativeButton: String) {
        dialogBuilder?.setNegativeButton(negativeButton) { _,_ -> onConfirm?.invoke() }
    }

    fun show() {
        dialogBuilder?.create()?.showWithFlags()
    }
}
