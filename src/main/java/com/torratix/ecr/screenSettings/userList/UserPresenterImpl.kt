/*
 * Passes each user-list action straight to the view with no logic of its own. Row taps open the
 * edit or view dialog, and the delete and add buttons call the view's matching methods. setView
 * swaps in a new view for later calls.
 */
package com.torratix.ecr.screenSettings.userList

import com.torratix.ecrmodel.user.User

class UserPresenterImpl(view: UserView.BaseFragment) : UserPresenter.BaseFragment {
    private var view: UserView.BaseFragment? = view

    override fun setView(view: UserView.BaseFragment) {
        this.view = view
    }

    override fun dataTableRowClicked(user: User) {
        view?.showEditUserDialog(user)
    }

    override fun dataTableViewRowClicked(user: User) {
        view?.showViewUserDialog(user)
    }

    override fun deleteUserButtonClicked(user: User) {
        view?.deleteUser(user)
    }

    override fun addNewUserButtonClicked() {
        view?.showCreateUserDialog()
    }

    /**
     * Only holds its view, because the UserDialog contract adds nothing beyond setView.
     */
    class UserDialog(view: UserView.UserDialog) : UserPresenter.UserDialog {
        private var view: UserView.UserDialog? = view

        override fun setView(view: UserView.UserDialog) {
            this.view = view
        }
    }
}
