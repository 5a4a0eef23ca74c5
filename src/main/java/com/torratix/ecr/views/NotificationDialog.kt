/*
 * Wraps an AlertDialog builder preset with the app's dialog style, an info icon and one confirm
 * button without a listener. Back and outside taps don't cancel it. Callers set the message and
 * optionally replace the preset title before calling show.
 */
package com.torratix.ecr.views

import android.app.AlertDialog
import android.content.Context
import com.torratix.ecr.R
import com.torratix.ecr.extensions.showWithFlags

class NotificationDialog(context: Context) {

    private var dialogBuilder: AlertDialog.Builder? =
        AlertDialog.Builder(context, R.style.ECRAlertDialogs)
            .setTitle(context.resources.getString(R.string.button_confirm))
            .setCancelable(false)
            .setIcon(context.resources.getDrawable(R.drawable.ic_info, null))
            .setPositiveButton(context.resources.getString(R.string.button_confirm), null)

    fun setMessage(message: String) {
        dialogBuilder?.setMessage(message)
    }

    fun setTitle(title: String) {
        dialogBuilder?.setTitle(title)
    }

    fun show() {
        // Each call builds a new dialog from the builder's current settings.
        dialogBuilder?.create()?.showWithFlags()
    }
}
