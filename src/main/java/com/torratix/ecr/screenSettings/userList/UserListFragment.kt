/*
 * Shows the user list in a DataTable on a settings screen and runs the create, edit, view and
 * delete flows through a UserPresenter. onCreate makes sure a presenter exists. onViewCreated then
 * binds the table's view model, the scroll callbacks for the add button, the row handlers and the
 * optional padding with row actions, all gated by the current user's READ_USER or WRITE_USER
 * permission or the application's multiple-login flag. The show*Dialog view methods open a
 * UserDialogFragment whose target is this fragment, and its completion or dismiss callbacks clear
 * dialogOpened and refresh the table.
 */
package com.torratix.ecr.screenSettings.userList

import android.os.Bundle
import android.view.View
import com.torratix.ecr.Application
import com.torratix.ecr.MainDrawer
import com.torratix.ecr.R
import com.torratix.ecr.fragments.BaseViewStubFragment
import com.torratix.ecr.hostActivity
import com.torratix.ecr.views.ConfirmDeleteDialog
import com.torratix.ecr.views.datatable.DataTable
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecrmodel.user.User
import kotlinx.android.synthetic.main.fragment_settings_userlist.*
import kotlinx.android.synthetic.main.fragment_settings_userlist.view.*

open class UserListFragment : BaseViewStubFragment(), UserView.BaseFragment, UserDialogCallback {

    // Set either from outside through setPresenter or by createPresenter in onCreate, so an
    // injected presenter is kept and not replaced.
    private lateinit var presenter: UserPresenter.BaseFragment
    // Prevents opening a second user dialog while one is already shown
    var dialogOpened = false

    // Read fresh on every access. When it is null, setUsersList and handleDataTableRowClick do
    // nothing and no write actions are added.
    private val currentUser: User?
        get() = ecrModel.userService.currentUser

    override fun setPresenter(presenter: UserPresenter.BaseFragment) {
        this.presenter = presenter
    }

    // Returns the new presenter and also stores it, which is why onCreate can ignore the return
    // value.
    override fun createPresenter(): UserPresenter.BaseFragment = UserPresenterImpl(this).also { presenter = it }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate, so the presenter already exists when the base class's
        // onCreate executes.
        if (!this::presenter.isInitialized) {
            createPresenter()
        }
        super.onCreate(savedInstanceState)
    }

    override fun getViewStubLayoutResource() = R.layout.fragment_settings_userlist

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        hostActivity().mainDrawer.configure(MainDrawer.Behavior.LOCKED)
        setUsersList(currentUser)
        configureAddNewUserCardButton()
        handleDataTableRowClick(currentUser)
        // With no arguments bundle this passes null and handlePadding does nothing. A bundle
        // without the key yields false, which clears the padding.
        handlePadding(arguments?.getBoolean(IS_PADDING_ENABLED))
    }

    // True sets a left padding of 80 pixels and installs row actions. False clears the padding,
    // and handleActionPermissions then adds no actions.
    private fun handlePadding(isUserNavigationFromDrawer: Boolean?) {
        isUserNavigationFromDrawer?.let { paddingEnabled ->
            if (paddingEnabled) {
                view?.setPadding(
                    80,
                    0,
                    0,
                    0
                )
            } else {
                view?.setPadding(
                    0,
                    0,
                    0,
                    0
                )
            }
            handleActionPermissions(paddingEnabled)
        }
    }

    private fun handleActionPermissions(paddingEnabled: Boolean) {
        if (paddingEnabled) {
            // The list is rebuilt for each row. Summary appears only with multiple login enabled,
            // while Edit and Delete appear only when the current user has WRITE_USER. Each action
            // forwards to the table's stored summary, primary or delete handler, so it does
            // nothing until handleDataTableRowClick has set that handler.
            dataTableUsers.adapter.setOnSetRowActions { _, _ ->
                arrayListOf<DataTable.RowAction<User>>().also { actions ->
                    context?.applicationContext?.let { context ->
                        if (context is Application && context.userMultipleLoginEnabled) {
                            actions.add(
                                DataTable.RowAction(
                                    getString(R.string.button_summary),
                                    action = { view, row ->
                                        dataTableUsers.getSummaryAction()?.invoke(view, row)
                                    })
                            )
                        }
                    }
                    // With no current user, at most the Summary action is offered.
                    currentUser?.let {
                        if (ecrModel.userService.userHasPermission(it, "WRITE_USER")) {
                            actions.add(
                                DataTable.RowAction(
                                    getString(R.string.button_edit),
                                    action = { view, row ->
                                        dataTableUsers.getPrimaryAction()?.invoke(view, row)
                                    })
                            )
                            actions.add(DataTable.RowAction(
                                getString(R.string.button_delete),
                                action = { view, row ->
                                    dataTableUsers.getDeleteAction()?.invoke(view, row)
                                }
                            ))
                        }
                    }
                }
            }
        }
    }

    // With multiple login enabled, the table gets a view model whatever the permissions are.
    // Otherwise it gets one only with READ_USER. A null context fails the Application check and
    // falls through to the permission check.
    private fun setUsersList(currentUser: User?) {
        requireView().dataTableUsers.ecrModel = ecrModel
        currentUser?.let { user ->
            context?.applicationContext.let { context ->
                if (context is Application && context.userMultipleLoginEnabled) {
                    requireView().dataTableUsers.setViewModel(UsersViewModel(ecrModel), this)
                } else {
                    if (ecrModel.userService.userHasPermission(user, "READ_USER")) {
                        requireView().dataTableUsers.setViewModel(UsersViewModel(ecrModel), this)
                    }
                }
            }
        }
    }

    // The lambda's user parameter shadows the outer one and is the clicked row's user. The summary
    // handler is set for any logged-in user, and it asks the presenter for the read-only view of
    // that row.
    private fun handleDataTableRowClick(currentUser: User?) {
        currentUser?.let { user ->
            dataTableUsers.setSummaryAction { _, user ->
               if (!dialogOpened) {
                   presenter.dataTableViewRowClicked(user)
                   dialogOpened = true
               }
            }

            if (ecrModel.userService.userHasPermission(user, "WRITE_USER")) {
                dataTableUsers.setPrimaryAction { _, user ->
                    if (!dialogOpened) {
                        presenter.dataTableRowClicked(user)
                        dialogOpened = true
                    }
                }

                // Delete neither checks nor sets dialogOpened.
                dataTableUsers.setDeleteAction { _, user ->
                    presenter.deleteUserButtonClicked(user)
                }

                createNewUserFab.setOnClickListener {
                    if (!dialogOpened) {
                        presenter.addNewUserButtonClicked()
                        dialogOpened = true
                    }
                }
            } else {
                // Without WRITE_USER the add button is hidden and gets no click listener.
                createNewUserFab.hide()
            }
        }
    }

    // When the fragment has no fragment manager, no dialog opens. The dialog receives its own
    // presenter, and the target fragment routes its UserDialogCallback calls back here.
    override fun showCreateUserDialog() {
        val fragmentManager = fragmentManager ?: return
        // Creation passes a null user with false. Edit passes the user with false, and view passes
        // the user with true.
        UserDialogFragment(null, false).apply {
            setPresenter(UserPresenterImpl.UserDialog(this))
        }.run {
            show(fragmentManager, "UserListFragmentUserDialogFragment")
            setTargetFragment(this@UserListFragment, 0)
        }
    }

    override fun showEditUserDialog(user: User) {
        val fragmentManager = fragmentManager ?: return
        UserDialogFragment(user, false).apply {
            setPresenter(UserPresenterImpl.UserDialog(this))
        }.run {
            show(fragmentManager, "UserListFragmentUserDialogFragment")
            setTargetFragment(this@UserListFragment, 0)
        }
    }

    override fun showViewUserDialog(user: User) {
        val fragmentManager = fragmentManager ?: return
        UserDialogFragment(user, true).apply {
            setPresenter(UserPresenterImpl.UserDialog(this))
        }.run {
            show(fragmentManager, "UserListFragmentUserDialogFragment")
            // Only the view dialog is explicitly made cancelable.
            setCancelable(true)
            setTargetFragment(this@UserListFragment, 0)
        }
    }

    // The table refreshes and dialogOpened is cleared before the snack, so the snack is skipped
    // only when the fragment is detached.
    override fun onCreateUserComplete(username: String) {
        dataTableUsers.invalidate()
        dialogOpened = false
        context?.let { Snack.build(it)
                .setText(getString(R.string.username_saved, username))
                .setBackgroundColor(Snack.COLOR_SUCCESS)
                .show() }
    }

    override fun onEditUserComplete(username: String) {
        requireView().dataTableUsers?.invalidate()
        dialogOpened = false
        context?.let {
            Snack.build(it)
                .setText(getString(R.string.username_saved, username))
                .setBackgroundColor(Snack.COLOR_SUCCESS)
                .show() }
    }

    // The current user is re-read and both the list binding and the row handlers are rebuilt, so
    // the permission checks run again after every dialog closes.
    override fun onDialogDismiss() {
        dialogOpened = false
        val currentUser = ecrModel.userService.currentUser
        setUsersList(currentUser)
        handleDataTableRowClick(currentUser)
    }

    // This method shows a confirmation dialog. After confirmation it deactivates the user by _id,
    // and a user with a null _id causes no call.
    override fun deleteUser(user: User) {
        context?.let {
            ConfirmDeleteDialog(it).apply {
                setMessage(getString(R.string.confirmation_delete_user_with_argument, user.name))
                onConfirm = {
                    user._id?.let { id ->
                        ecrModel.userService.deactivateUser(id) { _, error ->
                            val username = user.name
                            // An error whose message equals the model's "currently logged user"
                            // string gets its own localized text. Any other error shows its raw
                            // message.
                            error?.let { err ->
                                if(err.message == ecrModel.baseContext.resources.getString(com.torratix.ecrmodel.R.string.error_delete_currently_logged_user)){
                                    Snack.build(it)
                                        .setText(getString(R.string.delete_current_user))
                                        .setBackgroundColor(Snack.COLOR_ERROR)
                                        .show()
                                } else {
                                    Snack.build(it)
                                        .setText(error.message.toString())
                                        .setBackgroundColor(Snack.COLOR_ERROR)
                                        .show()
                                }
                            }
                            // The success snack and the table refresh happen only when there is no
                            // error and the name is non-null. A nameless user deactivated without
                            // error therefore leaves the table unrefreshed.
                            if (username != null && error == null) {
                                Snack.build(it)
                                    .setText(getString(R.string.username_deactivated, username))
                                    .setBackgroundColor(Snack.COLOR_SUCCESS)
                                    .show()

                                requireView().dataTableUsers.invalidate()
                            }
                        }
                    }
                }
            }.show()
        }
    }

    // The add button hides once the last row is visible and shows again on any upward scroll. The
    // isOrWillBeShown and isOrWillBeHidden checks avoid restarting an animation that is already
    // running.
    private fun configureAddNewUserCardButton() {
        requireView().dataTableUsers.addOnScrolledToBottomCallback { isLastVisible, _ ->
            if (isLastVisible && createNewUserFab.isOrWillBeShown)
                createNewUserFab?.hide()
        }

        requireView().dataTableUsers.addOnScrollUpCallback { _, _ ->
            if (createNewUserFab.isOrWillBeHidden)
                createNewUserFab?.show()
        }
    }

    companion object {
        const val TAG = "UserListFragment"
        /**
         * This is the argument key read in onViewCreated to choose the padding and row actions.
         */
        const val IS_PADDING_ENABLED = "isPaddingEnabled"
    }
}
