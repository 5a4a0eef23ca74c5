/*
 * Groups two presenter contracts for the user list: one for the list fragment's row and button
 * actions and one for the user dialog. Each is tied to its view through BasePresenter.
 */
package com.torratix.ecr.screenSettings.userList

import com.torratix.ecr.screenSettings.backup.BasePresenter
import com.torratix.ecrmodel.user.User

interface UserPresenter {

    interface BaseFragment: BasePresenter<UserView.BaseFragment> {
        fun dataTableRowClicked(user: User)
        fun dataTableViewRowClicked(user: User)
        fun deleteUserButtonClicked(user: User)
        fun addNewUserButtonClicked()
    }
    interface UserDialog: BasePresenter<UserView.UserDialog>
}
