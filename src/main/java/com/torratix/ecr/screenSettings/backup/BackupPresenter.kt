/*
 * Declares the presenter contracts for the backup screen and its create and restore dialogs. Each
 * contract binds through the app-level BasePresenter to its matching BackupView type and is
 * Serializable. The screen presenter handles button clicks, creating and restoring backups, and
 * status info. The dialog presenters validate archive passwords and handle cancel.
 */
package com.torratix.ecr.screenSettings.backup

import com.torratix.ecrmodel.Model
import java.io.FileNotFoundException
import java.io.IOException
import java.io.Serializable

interface BackupPresenter<T>: com.torratix.ecr.BasePresenter<T>, Serializable {
    interface BaseFragment: BackupPresenter< BackupView.BaseFragment > {
        fun btnCreateBackupClicked()
        fun btnRestoreBackupClicked()
        fun initiateBackupCreate()
        fun initiateBackupRestore()
        @Throws(IOException::class)
        fun createBackup(directory: String, password: String)
        fun restoreFileSelected()
        /**
         * May throw FileNotFoundException; the result is typed only as Any?.
         */
        @Throws(FileNotFoundException::class)
        fun createRestoreFile(fileBytes: ByteArray): Any?
        fun restoreBackup(password: String)
        fun reloadDatabaseStatusInfo(versionName: String, ecrModel: Model)
        fun createBackupGp(directory: String, password: String)
    }

    /**
     * The create dialog validates an entry and checks that two entries match; the restore dialog
     * validates a single entry.
     */
    interface BackupDialog: BackupPresenter< BackupView.CreateBackup > {
        fun validateArchivePassword(firstPasswordEntry: String)
        fun checkPasswordEquality(firstPasswordEntry: String, secondPasswordEntry: String)
        fun backupCanceled()
    }

    interface RestoreDialog: BackupPresenter< BackupView.RestoreBackup > {
        fun validateArchivePassword(firstPasswordEntry: String)
        fun restoreCanceled()
    }
}
