/*
 * Callbacks for the stages of an APK update download.
 */
package com.torratix.ecr.screenHome.home

interface DownloadInterface {
    fun onComplete()
    fun onDownloadStart()
    fun onFail()
    fun onNoUpdates()
    fun onProgress(progress: Int)
}
