/*
 * Lets a host fragment learn that the PIN dialog was cancelled or a PIN confirmed.
 */
package com.torratix.ecr.screenSettings.userList

import com.torratix.ecrmodel.ECRError
import com.torratix.ecrmodel.user.User

interface PinDialogCallback {
    fun onPinDialogClose()
    fun onPinSaved(pin: String, completion: (user: User?, ecrError: ECRError?) -> Unit)
}
