/*
 * Holds the view contracts for the user list screen. The list fragment creates, edits, deletes and
 * views users, and the user dialog creates a user, updates a PIN and toggles its next button.
 */
package com.torratix.ecr.screenSettings.userList

import com.torratix.ecr.BaseView
import com.torratix.ecrmodel.user.User

interface UserView {

    interface BaseFragment : BaseView<UserPresenter.BaseFragment> {

        fun showCreateUserDialog()

        fun showEditUserDialog(user: User)

        fun deleteUser(user: User)

        fun showViewUserDialog(user: User)
    }

    interface UserDialog : BaseView<UserPresenter.UserDialog> {

        fun createUser()

        fun updatePin()

        fun setButtonNextEnabled(isEnabled: Boolean)
    }
}
