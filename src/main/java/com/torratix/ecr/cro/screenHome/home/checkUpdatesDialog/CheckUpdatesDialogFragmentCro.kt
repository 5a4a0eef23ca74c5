/*
 * Gives the check-updates dialog the Cro presenter by overriding the presenter factory to build
 * CheckUpdatesDialogFragmentCroImpl bound to this fragment.
 */
package com.torratix.ecr.cro.screenHome.home.checkUpdatesDialog

import com.torratix.ecr.screenHome.home.checkUpdatesDialog.CheckUpdatesDialogFragment
import com.torratix.ecr.screenHome.home.checkUpdatesDialog.CheckUpdatesDialogFragmentPresenter

class CheckUpdatesDialogFragmentCro: CheckUpdatesDialogFragment() {
    override fun createPresenter(): CheckUpdatesDialogFragmentPresenter = CheckUpdatesDialogFragmentCroImpl(this)
}
