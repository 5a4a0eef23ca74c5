/*
 * Holds a message and a background color until invoked with a Context, then builds and shows a
 * snack with them, placed above the dialog footer elements.
 */
package com.torratix.ecr.screenSettings.test

import android.content.Context

import com.torratix.ecr.views.snacks.Snack

class ShowSnackContextHandler constructor(private val message: String, private val color: Int) :
    (Context) -> Unit {
    override fun invoke(context: Context) {
        Snack.build(context)
            .setText(message)
            .setBackgroundColor(color)
            .setAboveDialogFooterElements()
            .show()
    }
}
