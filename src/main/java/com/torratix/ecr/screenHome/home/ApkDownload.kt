/*
 * Downloads an APK update on a background thread and, once FileDownloader reports completion,
 * launches the system package installer on it. downloadApk builds a status listener that forwards
 * each stage to DownloadInterface, then a DownloadRequest whose destination comes from
 * getFilePath. The completion handler rebuilds that same path to find the file. getFilePath keeps
 * every file inside the public Downloads directory, and the install URI depends on the platform: a
 * FileProvider content URI from Android 7 on, a plain file URI below that.
 */
package com.torratix.ecr.screenHome.home

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper

import androidx.core.content.FileProvider

import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.fileDownloadService.ApkData
import com.torratix.ecrmodel.fileDownloadService.FileDownloadService
import com.torratix.ecrmodel.fileDownloadService.FileDownloader
import com.torratix.ecrmodel.fileDownloadService.OnFileDownloadStatusListener

import java.io.File

open class ApkDownload {

    fun downloadApk(context: Context, ecrModel: Model,
                      apkServerFilePath: String,
                      apkData: ApkData,
                      downloadInterface: DownloadInterface,
                      hostActivity: Activity) {
        // When the device is offline, no thread is started and no DownloadInterface callback
        // fires, so the caller gets no signal at all.
        if (FileDownloader.isOnline(context)) {
            // The download work runs off the calling thread, and FileDownloader is given a Handler
            // bound to the main looper.
            val thread = Thread {
                val apkMD5 = apkData.apkMD5
                val fileName = apkData.fileName

                val downloadStatusListener = object :
                        OnFileDownloadStatusListener {
                    override fun onDownloadStarted() {
                        downloadInterface.onDownloadStart()
                    }

                    override fun onDownloadProgress(progress: Int) {
                        downloadInterface.onProgress(progress)
                    }

                    override fun onDownloadCompleted() {
                        downloadInterface.onComplete()
                        var installIntent: Intent?
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            val path = getFilePath(apkData.fileName ?: downloadApkFileName, context.filesDir)
                            val file = File(path)
                            // The authority is the application's package name plus .provider, and
                            // it must match the provider declared for the app.
                            val fileURI = FileProvider.getUriForFile(
                                    ecrModel.applicationContext, (ecrModel.applicationContext as? Application)?.packageName + ".provider", file
                            )
                            installIntent = Intent(Intent.ACTION_VIEW)
                            installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            installIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            installIntent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true)
                            installIntent.data = fileURI
                            // Starting an activity from a plain Context needs
                            // FLAG_ACTIVITY_NEW_TASK, which is set above.
                            context.startActivity(installIntent)

                        } else { // Lower than Android 7
                            val path = getFilePath(apkData.fileName ?: downloadApkFileName, context.filesDir)
                            val file = File(path)
                            if (file.exists()) {
                                val fileUri = Uri.parse("file://" + file.absolutePath)
                                installIntent = Intent(Intent.ACTION_VIEW)
                                installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                installIntent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true)
                                installIntent.setDataAndType(fileUri,
                                        APP_INSTALL_PATH)

                                hostActivity.startActivity(installIntent)
                            }
                        }
                    }

                    override fun onDownloadFailed() {
                        downloadInterface.onFail()
                    }

                    override fun onDownloadCorrupted() {

                    }
                }

                val downloadRequest = FileDownloadService.DownloadRequest(
                        apkServerFilePath,
                        getFilePath(if(fileName != null)fileName else downloadApkFileName,context.filesDir),
                        false,
                        null,
                        false,
                        "md5Type"
                )

                val mainLooper = Handler(Looper.getMainLooper())
                val fileDownloader = FileDownloader(mainLooper)
                fileDownloader.downloadDetails = downloadRequest
                fileDownloader.onDownloadStatusListener = downloadStatusListener

                fileDownloader.download(context, apkMD5)
            }
            thread.start()
        }
    }

    /**
     * Resolves fileName inside the public Downloads directory and falls back to the default name
     * if the canonical path leaves it. For example, update.apk gives Downloads/update.apk, while
     * ../x.apk gives Downloads/ecr.apk.
     */
    fun getFilePath(fileName: String, filesDir: File) : String {

        val baseDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        val file = File(
                baseDir.toString(), fileName
        )
        file.absolutePath
        // canonicalPath resolves .. segments first, and the appended separator stops a sibling
        // such as DownloadsX from passing the prefix test.
        if (!file.canonicalPath.startsWith(baseDir.canonicalPath + File.separator)) {
            return File(baseDir.toString(), downloadApkFileName).absolutePath
        }
        return file.absolutePath
    }

    companion object {
        /**
         * The standard APK MIME type, passed to setDataAndType in the pre-Android 7 branch.
         */
        private const val APP_INSTALL_PATH = "application/vnd.android.package-archive"
        const val TAG = "ApkDownload"
        /**
         * The fallback name used when apkData.fileName is null or would escape the Downloads
         * directory.
         */
        private const val downloadApkFileName = "ecr.apk"

        const val KEY_CHECKSUM_SUCCESS = "fa.msg.success"
        const val KEY_RESPONSE_MESSAGE = "message"
        const val KEY_RESPONSE_RESULT = "result"
        const val KEY_RESPONSE_CODE = "code"
        const val KEY_RESPONSE_ID = "id"
        const val KEY_RESPONSE_MD5 = "md5"
        const val KEY_RESPONSE_FILENAME = "filename"
    }
}
