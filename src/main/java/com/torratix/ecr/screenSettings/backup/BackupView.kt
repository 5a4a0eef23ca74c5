/*
 * Declares the view contracts paired with the backup presenters: the main backup screen and the
 * create and restore password dialogs. The screen view exposes a context and model, plus the
 * dialogs, progress display and counts that its presenter drives. The dialog views receive
 * validation and cancel outcomes from their presenters.
 */
package com.torratix.ecr.screenSettings.backup

import android.content.Context
import com.torratix.ecr.BaseView
import com.torratix.ecrmodel.Model

interface BackupView {
    interface BaseFragment: BaseView<BackupPresenter.BaseFragment> {
        val customContext: Context?
        val model: Model?

        fun showCreateBackupDialog()
        fun showRestoreBackupDialog()
        fun showRestoreBackupFilePicker()
        fun onRestoreFilePrepared()
        fun showCreateBackupResultDialog(path: String)
        fun showRestoreBackupResultDialog()
        /**
         * title defaults to null for callers; implementations cannot redeclare a default value
         * when they override this.
         */
        fun showRestoreBackupMessageDialog(title: String? = null, error: Error?, dismissible: Boolean)
        fun checkAndroidPermissions(isRestore: Boolean)
        fun showProgressDialog(isRestore: Boolean)
        fun hideProgressDialog()
        fun setReceiptCountInfo(receiptCount: Long)
        fun setProductCountInfo(productCount: Int)
        fun setVersionName(versionName: String)
    }

    interface CreateBackup: BaseView<BackupPresenter.BackupDialog> {
        fun onPasswordsEqualityOk()
        fun onPasswordsEqualityFail()
        fun onPasswordValidateOk()
        fun onPasswordValidateFail()
        fun onBackupCancelled()
    }

    interface RestoreBackup: BaseView<BackupPresenter.RestoreDialog> {
        fun onPasswordValidateOk()
        fun onPasswordValidateFail()
        fun onRestoreCancelled()
    }
}
