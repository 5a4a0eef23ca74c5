/*
 * Dialog that downloads an update APK and reports its progress. Before it is shown, the caller
 * must set responseApkData, activity and listener. On view creation it checks connectivity:
 * online, it builds the APK URL and hands the download to ApkDownload with itself as the
 * DownloadInterface; offline, it shows an error and the confirm button. ApkDownload reports back
 * through the callbacks below, each of which posts its view changes to the UI thread. If activity
 * is null, none of these steps do anything.
 */
package com.torratix.ecr.cro

import android.app.Activity
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import com.torratix.ecr.cro.api.FreshApEndpoints
import com.torratix.ecr.extensions.setWindowAppearance
import com.torratix.ecr.fragments.BaseDialogFragment
import com.torratix.ecr.screenHome.home.ApkDownload
import com.torratix.ecr.screenHome.home.DownloadInterface
import com.torratix.ecrmodel.fileDownloadService.ApkData
import com.torratix.ecrmodel.fileDownloadService.FileDownloader
import com.torratix.ecrmodel.fileDownloadService.ResponseApkData
import com.google.android.material.button.MaterialButton
import com.google.android.material.textview.MaterialTextView

class UpdaterDialog : BaseDialogFragment(), DownloadInterface {

    var responseApkData: ResponseApkData? = null
    var activity: Activity? = null
    var deviceTag: String? = null
    var listener:DownloadFinishInterface? = null

    companion object {
        const val TAG = "UpdaterDialog"
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        setWindowAppearance()
        return inflater.inflate(R.layout.updater_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The confirm button reports through the host's DownloadFinishInterface, not through this
        // dialog's own onFail.
        requireView().findViewById<MaterialButton>(R.id.confirm)?.apply {
            setOnClickListener {
                listener?.onFail()
            }
        }

        context?.let {
            if(FileDownloader.isOnline(it)){
                prepareForDownload()
            } else {
                activity?.runOnUiThread {
                    requireView().findViewById<MaterialTextView>(R.id.downloadMessage)?.apply {
                        text = it.getString(com.torratix.ecr.R.string.error_device_offline)
                    }

                    requireView().findViewById<MaterialButton>(R.id.confirm)?.apply {
                        visibility = View.VISIBLE
                    }
                }
            }
        }
    }

    private fun prepareForDownload() {
        val deviceData = responseApkData?.data

        val apkURL = com.torratix.ecr.Application.serverUrl("https://apk.updates.example") + deviceData?.appId?.let { FreshApEndpoints.freshAppApk(it) }
        Log.d("UpdateActivity ", "apkUrl $apkURL")
        // The download starts only when the response carries data; otherwise the dialog keeps its
        // initial layout.
        deviceData?.let { apkData ->
            startDownloadApk(apkData, apkURL)
        }
    }

    private fun startDownloadApk(apkData: ApkData, apkUrl: String) {
        activity?.let {
            // Passes this as the callback target, so ApkDownload drives every UI change below.
            ApkDownload().downloadApk(this.ecrModel.applicationContext, this.ecrModel, apkUrl, apkData, this, it)
        }
    }

    /**
     * A finished download dismisses the dialog and also finishes the host activity.
     */
    override fun onComplete() {
        dialog?.dismiss()
        activity?.finish()
    }

    override fun onDownloadStart() {
        activity?.runOnUiThread {
            requireView().findViewById<LinearLayout>(R.id.progressLayout)?.apply {
                visibility = View.VISIBLE
            }

            requireView().findViewById<MaterialTextView>(R.id.downloadMessage)?.apply {
                // Clears any error left on the message view by an earlier failed attempt.
                error = null
            }
        }
    }

    override fun onFail() {
        activity?.runOnUiThread {
            // Showing the confirm button gives the user a way out after failure, since its click
            // forwards to listener.onFail.
            requireView().findViewById<MaterialButton>(R.id.confirm)?.apply {
                visibility = View.VISIBLE
            }

            requireView().findViewById<MaterialTextView>(R.id.downloadMessage)?.apply {
                text = this@UpdaterDialog.context?.getString(com.torratix.ecr.R.string.download_apk_failed)
                error = this@UpdaterDialog.context?.getString(com.torratix.ecr.R.string.download_apk_failed)
            }
        }
    }

    override fun onNoUpdates() {
        activity?.runOnUiThread {
            requireView().findViewById<MaterialButton>(R.id.confirm)?.apply {
                visibility = View.VISIBLE
            }

            requireView().findViewById<MaterialTextView>(R.id.downloadMessage)?.apply {
                text = this@UpdaterDialog.context?.getString(com.torratix.ecr.R.string.download_apk_no_updates)
            }
        }
    }

    /**
     * A progress of 42 sets the bar to 42 and shows the text "42 %".
     */
    override fun onProgress(progress: Int) {
        activity?.runOnUiThread {
            requireView().findViewById<MaterialTextView>(R.id.downloadMessage)?.apply {
                text = this@UpdaterDialog.context?.getString(com.torratix.ecr.R.string.download_apk_download_in_progress)
            }

            requireView().findViewById<ProgressBar>(R.id.downloadProgressBar)?.apply {
                setProgress(progress)
            }

            requireView().findViewById<MaterialTextView>(R.id.progressPercentage)?.apply {
                text = "$progress %"
            }
        }
    }

    /**
     * The host implements this interface to learn that the user dismissed the dialog after a
     * failure, an offline check or a no-update result.
     */
    interface DownloadFinishInterface {
        fun onFail()
    }

}
