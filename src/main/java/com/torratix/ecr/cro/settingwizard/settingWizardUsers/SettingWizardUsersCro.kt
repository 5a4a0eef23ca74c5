/*
 * Users wizard step that places a UserListFragmentCro in fragmentContainer through the child
 * fragment manager. It then sets the confirm button to the "done" text and the label to the
 * configure message. Its presenter is built without a view.
 */
package com.torratix.ecr.cro.settingwizard.settingWizardUsers

import com.torratix.ecr.cro.screenSettings.userList.UserListFragmentCro
import com.torratix.ecr.settingwizard.settingWizardUsers.SettingWizardUsers
import com.torratix.ecr.settingwizard.settingWizardUsers.SettingWizardUsersPresenter
import com.google.android.material.button.MaterialButton
import com.google.android.material.textview.MaterialTextView

class SettingWizardUsersCro : SettingWizardUsers() {
    override fun showUsersFragment() {
        // The list fragment is created lazily and reused on later calls.
        if (userListFragment == null) userListFragment = UserListFragmentCro()
        userListFragment?.let { userListFragment ->
            // Add the fragment
            childFragmentManager
                .beginTransaction()
                .add(com.torratix.ecr.R.id.fragmentContainer, userListFragment)
                .commit()
            requireView().findViewById<MaterialButton>(com.torratix.ecr.cro.R.id.confirmButton)
                ?.setText(context?.getString(com.torratix.ecr.R.string.done))
            requireView().findViewById<MaterialTextView>(com.torratix.ecr.cro.R.id.userLabel)
                ?.setText(context?.getString(com.torratix.ecr.R.string.setting_wizard_user_configure_message))
        }
    }

    override fun createPresenter(): SettingWizardUsersPresenter {
        // The presenter has no view yet; setView must run before it forwards any call.
        return SettingWizardUsersPresenterImplCro()
    }
}
