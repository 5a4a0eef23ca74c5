/*
 * Callback for a closed dialog fragment, with a change flag and optional snack text.
 */
package com.torratix.ecr.screenWarehouse.actions

import androidx.fragment.app.Fragment

interface OnActionDialogClosed {
    fun onDialogClosed(dialog: Fragment, dataChanged: Boolean, snackMessage: String?)
}
