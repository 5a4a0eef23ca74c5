/*
 * Client side of the download. FileDownloader is itself a ResultReceiver, so download() puts this
 * object and the DownloadRequest into the input data of a one-time WorkManager job for
 * FileDownloadService. The worker's Bundles come back through onReceiveResult, which maps them to
 * OnFileDownloadStatusListener callbacks. The Handler given to the constructor is passed to
 * ResultReceiver, which posts those callbacks to it.
 */
package com.torratix.ecrmodel.fileDownloadService

import android.content.Context
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Handler
import android.os.ResultReceiver

import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

open class FileDownloader: ResultReceiver {

    companion object {
        /**
         * Looks only at the currently active network. It returns false when there is no active
         * network or when the system service is not a ConnectivityManager.
         */
        fun isOnline(context: Context): Boolean {
            val connMgr = context.getSystemService(Context.CONNECTIVITY_SERVICE)

            return if (connMgr is ConnectivityManager) {
                connMgr.activeNetworkInfo?.isConnected ?: false
            } else {
                false
            }
        }
    }

    /**
     * Both properties are mutable and can be set after construction. download reads
     * downloadDetails at enqueue time, and the listener is read again for each result.
     */
    var downloadDetails: FileDownloadService.DownloadRequest?

    var onDownloadStatusListener: OnFileDownloadStatusListener?

    constructor(
        handler: Handler,
        downloadDetails: FileDownloadService.DownloadRequest? = null,
        onDownloadStatusListener: OnFileDownloadStatusListener? = null
    ) : super(handler) {
        this.downloadDetails = downloadDetails
        this.onDownloadStatusListener = onDownloadStatusListener
    }

    /**
     * When offline, nothing is enqueued and no listener callback fires. When online, the job still
     * waits for a connected network before it runs. A null checksum skips validation in the
     * worker, and a null downloadDetails makes the worker fail without notifying anyone.
     */
    fun download(context: Context, checksum: String? = null) {
        if (isOnline(context)) {
            val workManager = WorkManager.getInstance(context)

            workManager.enqueue(
                OneTimeWorkRequest.Builder(FileDownloadService::class.java)
                    .setConstraints(
                        Constraints.Builder()
                            .setRequiredNetworkType(
                                NetworkType.CONNECTED
                            )
                            .build()
                    )
                    .setInputData(
                        Data.Builder().apply {
                            putString(FileDownloadService.CHECKSUM, checksum)
                        }.apply {
                            // This receiver itself is passed in, so the worker can send its events
                            // back to it.
                            putParcelable(
                                FileDownloadService.DOWNLOADER_RECEIVER, this@FileDownloader
                            )
                            putParcelable(
                                FileDownloadService.DOWNLOAD_DETAILS, downloadDetails
                            )
                        }.build()
                    )
                    .build()
            )
        }
    }

    /**
     * Only the first matching branch of the inner when runs, checked in the order started,
     * completed, progress, corrupted. Progress is matched by key alone. STATUS_FAILED calls
     * onDownloadFailed whatever the Bundle contains, and unknown codes or keys are ignored.
     */
    override fun onReceiveResult(resultCode: Int, resultData: Bundle) {
        super.onReceiveResult(resultCode, resultData)

        onDownloadStatusListener?.let {
            when (resultCode) {
                FileDownloadService.STATUS_OK -> {
                    when {
                        resultData.containsKey(FileDownloadService.DOWNLOAD_STARTED) &&
                                resultData.getBoolean(FileDownloadService.DOWNLOAD_STARTED) -> {
                            onDownloadStatusListener?.onDownloadStarted()
                        }

                        resultData.containsKey(FileDownloadService.DOWNLOAD_COMPLETED) &&
                                resultData.getBoolean(FileDownloadService.DOWNLOAD_COMPLETED) -> {
                            onDownloadStatusListener?.onDownloadCompleted()
                        }

                        resultData.containsKey(FileDownloadService.DOWNLOAD_PROGRESS) -> {
                            onDownloadStatusListener?.onDownloadProgress(
                                resultData.getInt(
                                    FileDownloadService.DOWNLOAD_PROGRESS
                                )
                            )
                        }

                        resultData.containsKey(FileDownloadService.DOWNLOAD_CORRUPTED) &&
                                resultData.getBoolean(FileDownloadService.DOWNLOAD_CORRUPTED) -> {
                            onDownloadStatusListener?.onDownloadCorrupted()
                        }

                        else -> return
                    }
                }

                FileDownloadService.STATUS_FAILED -> {
                    onDownloadStatusListener?.onDownloadFailed()
                }

                else -> {}
            }

        }?: kotlin.run {
            return
        }
    }
}
