/*
 * Extends FiscalizationView with a license lookup and dialog-based certificate error display.
 */
package com.torratix.ecr.cro.screenSettings.fiscalization

import android.app.Dialog

import com.torratix.ecr.screenSettings.fiscalization.FiscalizationView

interface FiscalizationViewCro : FiscalizationView {

    fun getLicenseFromSp(): String

    fun showCertDialogError(message: String, dialog: Dialog?)
}
