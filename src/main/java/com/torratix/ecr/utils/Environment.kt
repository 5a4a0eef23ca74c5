/*
 * Builds absolute folder paths for temporary backups, backups and restores, each ending in a slash
 * so callers can append file names. Every path is rooted at the external storage directory, except
 * restore paths on Android 11 and later. The backup folder's name depends on a flag held by the
 * app's Application object.
 */
package com.torratix.ecr.utils

import android.content.Context
import android.os.Build
import android.util.Log
import androidx.core.content.ContextCompat
import com.torratix.ecr.Application

class Environment(private val context: Context) {

    fun getTempFolderLocation(): String {
        // The temp folder stays under the storage root on every Android version.
        val tempBackupLocation = "${android.os.Environment.getExternalStorageDirectory()}/$tempBackupFolderName/"
        Log.e("TAG", "getTempFolderLocation: $tempBackupLocation")
        return tempBackupLocation
    }

    fun getBackupFolderLocation(): String {
        val backupLocation = "${android.os.Environment.getExternalStorageDirectory()}/${getBackupFolderName()}/"
        Log.e("TAG", "getBackupFolderLocation: $backupLocation")
        return backupLocation
    }

    fun getRestoreFolderLocation(): String {
        var restoreLocation =
            "${android.os.Environment.getExternalStorageDirectory()}/" + tempRestoreFolderName + "/"
        // From Android 11 on, the restore folder moves to the app-specific external files
        // directory; both end with a slash, as callers append file names directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Index 0 of getExternalFilesDirs is the primary external volume.
            restoreLocation = ContextCompat.getExternalFilesDirs(context, null)[0]?.path + "/" + tempRestoreFolderName + "/"
        }
        Log.e("TAG", "getRestoreFolderLocation: $restoreLocation")
        return restoreLocation
    }

    fun getBackupFolderName(): String {
        // The safe cast yields null when the application context is not this app's Application
        // class, and that case falls back to the regular folder.
        val app = context.applicationContext as? Application
        // For example, with the flag set, getBackupFolderLocation ends in "/EcrToServerBackup/".
        return if (app != null && app.getTakeCustomerBackup()) backupFolderNameTakeBackup else backupFolderName
    }

    companion object {
        val tempBackupFolderName = "TempEcrBackup"
        val backupFolderName = "EcrBackup"
        val tempRestoreFolderName = "EcrRestore"
        const val zipFileExtension = ".zip"
        val backupFolderNameTakeBackup = "EcrToServerBackup"
    }
}
