/*
 * Swaps the backup tab's presenter for BackupPresenterImplCro and gives it the fragment's
 * environment before returning it, so the presenter never starts without one.
 */
package com.torratix.ecr.cro.screenSettings.backup

import com.torratix.ecr.screenSettings.backup.BackupFragment
import com.torratix.ecr.screenSettings.backup.BackupPresenter

/**
 * Backup tab that restores through the Croatian presenter.
 */
class BackupFragmentCro : BackupFragment() {

    override fun createPresenter(): BackupPresenter.BaseFragment {
        return BackupPresenterImplCro(this).also { it.environment = environment }
    }
}
