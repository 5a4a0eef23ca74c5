/*
 * Wizard page that asks whether to set up staff users, then embeds the user list when the operator
 * agrees. The confirm button works in two steps, tracked by buttonClicked: the first press adds a
 * UserListFragment into fragmentContainer and hides the skip button, and the second press shows
 * skip again and asks the parent dialog for the next page. setButtonText restores the labels from
 * that flag. The presenter is injected by Koin, and onCreate hands it this fragment. Its only job
 * is to relay showUsersFragment back to this view.
 */
package com.torratix.ecr.settingwizard.settingWizardUsers

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.torratix.ecr.R
import com.torratix.ecr.screenSettings.userList.UserListFragment
import com.torratix.ecr.settingwizard.BaseSettingWizardFragment
import com.torratix.ecr.settingwizard.settingWizardDialog.SettingWizardDialogFragment
import com.google.android.material.button.MaterialButton
import com.google.android.material.textview.MaterialTextView
import org.koin.android.ext.android.inject

open class SettingWizardUsers : BaseSettingWizardFragment(), SettingWizardUsersView {

    /**
     * Koin's inject() is lazy, so the presenter is first resolved in onCreate when setView is
     * called.
     */
    private val presenter: SettingWizardUsersPresenter by inject()

    /**
     * Held only while a view exists; onDestroyView nulls it so the next view builds a new list
     * fragment.
     */
    var userListFragment: UserListFragment? = null

    // The presenter comes from Koin, so nothing is stored here
    override fun setPresenter(presenter: SettingWizardUsersPresenter) {
    }

    companion object {
        const val TAG = "SettingWizardUsers"
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
            R.layout.fragment_setting_wizard_users,
            container,
            false
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Registering the view before super.onCreate means the presenter already holds this
        // fragment when the base class's onCreate runs.
        presenter.setView(this)
        super.onCreate(savedInstanceState)
    }

    /**
     * Builds a new instance on each call; the presenter field above comes from Koin instead.
     */
    override fun createPresenter(): SettingWizardUsersPresenter {
        return SettingWizardUsersPresenterImpl()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Resetting on every new view puts a recreated page back at the question step, with the
        // yes/skip choice.
        buttonClicked = false
        // With two or more active users the title and message switch to the "exist" wording; with
        // zero or one, the layout's own texts stay.
        if (ecrModel.configService.config.users.getAllActiveUsers().size > 1) {
            requireView().findViewById<MaterialTextView>(R.id.titleTextViewUsers).text =
                context?.getString(R.string.setting_wizard_users_title_exist)
            requireView().findViewById<MaterialTextView>(R.id.userLabel).text =
                context?.getString(R.string.setting_wizard_users_message_exist)
        }
        requireView().findViewById<MaterialButton>(R.id.skipUsersButton).setOnClickListener {
            (parentFragment as? SettingWizardDialogFragment)?.goToNextPage()
        }
        requireView().findViewById<MaterialButton>(R.id.confirmButton).setOnClickListener {
            // First press: show the embedded user list and hide skip, so the only way forward is
            // the confirm button, now labelled done.
            if (!buttonClicked) {
                buttonClicked = true
                showUsersFragment()
                requireView().findViewById<MaterialButton>(R.id.skipUsersButton)
                    ?.visibility = View.GONE
            } else {
                // Second press: skip is made visible again before leaving, so the page is in its
                // normal state if it is shown again.
                requireView().findViewById<MaterialButton>(R.id.skipUsersButton)
                    ?.visibility = View.VISIBLE
                (parentFragment as? SettingWizardDialogFragment)?.goToNextPage()
            }
        }
        requireView().findViewById<MaterialButton>(R.id.closeWizard).setOnClickListener {
            (parentFragment as? SettingWizardDialogFragment)?.showCloseWizardDialog()
        }
    }

    /**
     * Reapplies the labels from buttonClicked: after the first press the button reads done and
     * skip stays hidden; otherwise the button reads yes and skip is visible.
     */
    override fun setButtonText() {
        if (buttonClicked) {
            requireView().findViewById<MaterialButton>(R.id.confirmButton)?.text = context?.getString(R.string.done)
            requireView().findViewById<MaterialTextView>(R.id.userLabel)?.text =
                context?.getString(R.string.setting_wizard_user_configure_message)
            requireView().findViewById<MaterialButton>(R.id.skipUsersButton)
                ?.visibility = View.GONE
        } else {
            requireView().findViewById<MaterialButton>(R.id.confirmButton)?.text = context?.getString(R.string.button_yes)
            requireView().findViewById<MaterialButton>(R.id.skipUsersButton)
                ?.visibility = View.VISIBLE
        }
    }

    override fun showUsersFragment() {
        // Reuses the existing list fragment while this view lives; a new one is created only after
        // onDestroyView has cleared it.
        if (userListFragment == null) {
            userListFragment = UserListFragment()
        }
        userListFragment?.let {
            // The child fragment manager ties the embedded list to this page's lifecycle.
            childFragmentManager.beginTransaction().add(R.id.fragmentContainer, it).commit()
            requireView().findViewById<MaterialButton>(R.id.confirmButton)?.text = context?.getString(R.string.done)
            requireView().findViewById<MaterialTextView>(R.id.userLabel)?.text =
                context?.getString(R.string.setting_wizard_user_configure_message)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        userListFragment = null
    }
}
