/*
 * Lets a user dialog report to its host when it is dismissed or has finished creating or editing a
 * user.
 */
package com.torratix.ecr.screenSettings.userList

interface UserDialogCallback {
    fun onDialogDismiss()
    fun onCreateUserComplete(username: String)
    fun onEditUserComplete(username: String)
}
