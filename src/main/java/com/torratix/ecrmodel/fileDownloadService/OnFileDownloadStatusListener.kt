/*
 * Callback contract for a download's lifecycle; IconsDownload acts only on completion.
 */
package com.torratix.ecrmodel.fileDownloadService

interface OnFileDownloadStatusListener {
    fun onDownloadStarted()
    fun onDownloadCompleted()
    fun onDownloadCorrupted()
    fun onDownloadProgress(progress: Int)
    fun onDownloadFailed()
}
