/*
 * Callback for a PIN dialog: gets the entered PIN, or word that the dialog closed.
 */
package com.torratix.ecr.screenSettings.userList

interface VerifyPinDialogCallback {
    fun onVerifyPin(pin:String)
    fun onVerifyPinDialogClose()
}
