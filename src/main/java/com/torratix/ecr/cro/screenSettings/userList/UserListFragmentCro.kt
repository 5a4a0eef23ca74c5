/*
 * Opens the user create and edit dialogs as UserDialogFragmentCro instances, each given a
 * UserPresenterImpl.UserDialog presenter built around it and this list as target fragment. Both
 * methods take the same steps and do nothing when no fragment manager is available.
 */
package com.torratix.ecr.cro.screenSettings.userList

import com.torratix.ecr.screenSettings.userList.UserListFragment
import com.torratix.ecr.screenSettings.userList.UserPresenterImpl
import com.torratix.ecrmodel.user.User

class UserListFragmentCro : UserListFragment() {

    override fun showCreateUserDialog() {
        // Without a fragment manager the dialog cannot be shown, so the call silently does
        // nothing.
        val fm = fragmentManager ?: return
        val dialog = UserDialogFragmentCro()
        dialog.setPresenter(UserPresenterImpl.UserDialog(dialog))
        dialog.show(fm, "UserListFragmentUserDialogFragment")
        // The dialog can then read this list back through targetFragment.
        dialog.setTargetFragment(this, 0)
    }

    override fun showEditUserDialog(user: User) {
        val fm = fragmentManager ?: return
        val dialog = UserDialogFragmentCro(user)
        dialog.setPresenter(UserPresenterImpl.UserDialog(dialog))
        dialog.show(fm, "UserListFragmentUserDialogFragment")
        dialog.setTargetFragment(this, 0)
    }
}
