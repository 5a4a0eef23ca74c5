/*
 * Shows a dialog that checks the server for a newer app package and downloads it. Pressing confirm
 * runs prepareForDownload, which asks the presenter for a version URL built from the device tag
 * and fetches the server's JSON on a background executor. It then compares the reported MD5 with
 * the MD5 of the installed package file. On a mismatch it checks storage access and starts
 * ApkDownload, handing over this fragment as its DownloadInterface, whose overridden callbacks
 * update the view through MainThreadExecutor. On a match it calls onNoUpdates, which clears
 * hasNewUpdates so the next confirm press only dismisses the dialog.
 */
package com.torratix.ecr.screenHome.home.checkUpdatesDialog

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar

import androidx.core.app.ActivityCompat

import com.torratix.ecr.R
import com.torratix.ecr.extensions.setWindowAppearance
import com.torratix.ecr.fragments.BaseDialogFragment
import com.torratix.ecr.hostActivity
import com.torratix.ecr.screenHome.home.ApkDownload
import com.torratix.ecr.screenHome.home.DownloadInterface
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecrmodel.MainThreadExecutor
import com.torratix.ecrmodel.fileDownloadService.ApkData
import com.torratix.ecrmodel.fileDownloadService.FileDownloadChecksumValidation
import com.torratix.ecrmodel.fileDownloadService.FileDownloader
import com.torratix.ecrmodel.fileDownloadService.ResponseApkData
import com.google.android.material.button.MaterialButton
import com.google.android.material.textview.MaterialTextView

import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.net.ConnectException
import java.util.Locale
import java.util.concurrent.Executors

import javax.net.ssl.SSLHandshakeException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject

open class CheckUpdatesDialogFragment : BaseDialogFragment(), CheckUpdatesDialogFragmentView, DownloadInterface {

    private lateinit var presenter: CheckUpdatesDialogFragmentPresenter
    /**
     * Starts true and is set to false only by onNoUpdates; the confirm button reads it to choose
     * between starting a check and dismissing the dialog.
     */
    var hasNewUpdates = true
    /**
     * Requested together in the pre-Android-11 branch of ensureStoragePermissions; only
     * READ_EXTERNAL_STORAGE is checked before the request.
     */
    private val PERMISSIONS_STORAGE = arrayOf(
        "android.permission.READ_EXTERNAL_STORAGE",
        "android.permission.WRITE_EXTERNAL_STORAGE"
    )


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // A presenter supplied earlier through setPresenter is kept; one is built here only if
        // none was set.
        if (!::presenter.isInitialized) {
            presenter = createPresenter()
        }
        setWindowAppearance()
        return inflater.inflate(R.layout.dialog_check_updates, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<MaterialButton>(R.id.cancel).setOnClickListener {
            dialog?.dismiss()
        }

        requireView().findViewById<MaterialButton>(R.id.confirm).setOnClickListener {
            if (hasNewUpdates) {
                val ctx = this.context
                if (ctx != null) {
                    // prepareForDownload invokes the callback only with an error (offline or
                    // failed fetch), so the snack appears only on failure. The callback may arrive
                    // off the main thread, which is why it is posted with runOnUiThread.
                    prepareForDownload(ctx) {
                        if (it != null) {
                            this.activity?.runOnUiThread {
                                Snack.build(ctx, dialog?.window)
                                    .setBackgroundColor(Snack.COLOR_ERROR)
                                    .setAboveDialogFooterElements()
                                    .setText(it.message ?: ctx.getString(R.string.error_unknown))
                                    .show()

                            }
                        }
                    }
                }
            } else {
                dialog?.dismiss()
            }
        }
    }

    fun prepareForDownload(context: Context, completion: ((Error?) -> (Unit))? = null) {
        // The tag selects which build the presenter's URL points to.
        val deviceTag = getDeviceTag()
        val isOnline = FileDownloader.isOnline(context)

        if (isOnline) {
            val apkUrl = presenter.getLatestApkUrl(deviceTag)
            setCheckUpdateProgressBarVisibility(true)
            // The callback runs on the background thread, so the progress bar is toggled through
            // MainThreadExecutor inside setCheckUpdateProgressBarVisibility.
            getApkResponseData(apkUrl) { responseData, error ->
                if (error == null) {
                    val apkData = responseData?.data
                    val appId = apkData?.appId
                    val appUrl = if (appId != null) presenter.getAppUrl(appId) else null
                    val newApkMD5 = apkData?.apkMD5
                    val appMD5 = getAppMd5(ecrModel.applicationContext)
                    setCheckUpdateProgressBarVisibility(false)
                    // getAppMd5 returns "" rather than null on failure, so an unreadable installed
                    // package still counts as different and leads to a download. When the server
                    // message did not match, responseData is null, so the comparison differs, but
                    // the inner null check stops any download and the dialog simply hides the
                    // spinner.
                    if (appMD5 == null || appMD5 != newApkMD5) {
                        if (apkData != null && appUrl != null) {
                            startDownloadApk(apkData, appUrl)
                        }
                    } else {
                        onNoUpdates()
                    }
                } else {
                    setCheckUpdateProgressBarVisibility(false)
                    completion?.invoke(Error(context.getString(R.string.download_latest_apk_error)))
                }
            }
        } else {
            completion?.invoke(Error(context.getString(R.string.error_device_offline)))
        }
    }

    fun getDeviceTag(): String {
        // The model is uppercased first, so a model such as "abc-t-412x" becomes "ABC-T-412X",
        // contains "T-412", and yields "t412". All three patterns map to the same tag; anything
        // else yields "default".
        val deviceModel = Build.MODEL.uppercase(Locale.getDefault())
        Log.d(TAG, "device model $deviceModel")
        val tag = when {
            T412_MODEL.containsMatchIn(deviceModel) -> T412_MODEL_TAG
            CB1004_MODEL.containsMatchIn(deviceModel) -> T412_MODEL_TAG
            CB1004_OLD_MODEL.containsMatchIn(deviceModel) -> T412_MODEL_TAG
            else -> DEFAULT_MODEL_TAG
        }
        Log.d(TAG, "device tag $tag")
        return tag
    }

    protected fun setCheckUpdateProgressBarVisibility(visible: Boolean) {
        MainThreadExecutor().execute {
            if (visible) {
                view?.findViewById<ProgressBar>(R.id.checkUpdateProgressBar)?.visibility = View.VISIBLE
            } else {
                view?.findViewById<ProgressBar>(R.id.checkUpdateProgressBar)?.visibility = View.GONE
            }
        }
    }

    /**
     * Runs the request on a new single-thread executor and reports exactly one of data or error
     * through completion. Errors carry either the IOException message or the localized
     * unknown-error text, which is null if the fragment is detached.
     */
    protected fun getApkResponseData(latestApkUrl: String, completion: (ResponseApkData?, Error?) -> Unit = { _, _ -> }) {
        var responseApkData: ResponseApkData? = null
        // get identityId Here
        val identityId = getIdentityIdFromSharedPrefs()
        val executor = Executors.newSingleThreadExecutor()
        executor.execute {
            ecrModel.apiManager.getLatestFreshAppVersion(latestApkUrl, identityId, object: Callback {
                override fun onFailure(call: Call, e: IOException) {
                    Log.e(TAG, "Error fetching latest apk ${e.message}")
                    completion(null, Error(e.message))
                }

                override fun onResponse(call: Call, response: Response) {
                    try {
                        if (response.code != 200) {
                            Log.e(TAG, "Error fetching latest apk ${response.code}")
                            completion(null, Error(context?.getString(R.string.error_unknown)))
                        } else {
                            val data: String? = response.body?.string()
                            // A missing body turns into the text "null", which does not parse as a
                            // JSON object and ends in the JSONException branch.
                            val jsonObject = JSONObject(data.toString())

                            // Only a response whose message equals this literal is parsed. Any
                            // other message leaves responseApkData null, which is still reported
                            // as success with no error.
                            if (jsonObject.getString("message") == "fa.msg.success") {
                                val result = jsonObject.get("result").toString()
                                val resultJson = JSONObject(result)
                                // The "id", "filename" and "md5" fields of "result" must all be
                                // present; a missing one throws JSONException and is reported as
                                // an unknown error.
                                val apkData = ApkData(
                                    resultJson.getString("id").toString(),
                                    resultJson.getString("filename").toString(),
                                    resultJson.getString("md5").toString())

                                responseApkData = ResponseApkData(
                                    jsonObject.getString("message"),
                                    jsonObject.getString("code"),
                                    apkData)
                            }
                            completion(responseApkData, null)
                        }

                    } catch (e: JSONException) {
                        Log.e(TAG, "Can't parse the response: $e")
                        completion(null, Error(context?.getString(R.string.error_unknown)))
                    } catch (e: ConnectException) {
                        Log.e(TAG, "Apk connection error ${e.stackTraceToString()}")
                        completion(null, Error(context?.getString(R.string.error_unknown)))
                    } catch (e: FileNotFoundException) {
                        Log.e(TAG, "Apk file error ${e.stackTraceToString()}")
                        completion(null, Error(context?.getString(R.string.error_unknown)))
                    } catch (e: SSLHandshakeException) {
                        Log.e(TAG, "Apk ssl error ${e.stackTraceToString()}")
                        completion(null, Error(context?.getString(R.string.error_unknown)))
                    } catch (e: Exception) {
                        // Any other failure is also reported as an unknown error.
                        Log.e(TAG, "Apk exception ${e.stackTraceToString()}")
                        completion(null, Error(context?.getString(R.string.error_unknown)))
                    } finally {
                        // Runs on every path so the OkHttp body is closed even after a parse
                        // failure, releasing its connection.
                        response.body?.close()
                    }
                }
            })
        }
    }

    private fun getIdentityIdFromSharedPrefs(): String {
        // Mode 0 is private mode. A detached fragment or a missing key both give "", which is then
        // sent as the identity id.
        val sharedPrefs = context?.getSharedPreferences("SHARED_PREFS", 0)
        return sharedPrefs?.getString("identity_ID", "") ?: ""
    }

    protected fun startDownloadApk(apkData: ApkData, apkUrl: String) {
        // The download starts only if the permission check calls back with true, which happens
        // only when access is already granted at the time of the call.
        ensureStoragePermissions(hostActivity(this)) { isAllGranted ->
            if (isAllGranted) {
                val downloadApk = ApkDownload()
                downloadApk.downloadApk(ecrModel.applicationContext, ecrModel, apkUrl, apkData, this, hostActivity(this))
            }
        }

    }

    /**
     * Hashes the installed package file found at sourceDir. A lookup failure or a null hash both
     * give "", so callers never receive null.
     */
    private fun getAppMd5(context: Context): String {
        var appMD5: String
        try {
            val packageInfo = context.packageManager?.getPackageInfo(context.packageName, PackageManager.GET_META_DATA)
            val applicationInfo = packageInfo?.applicationInfo
            val publicSourceDir = applicationInfo?.sourceDir
            val file = publicSourceDir?.let { File(publicSourceDir) }
            appMD5 = FileDownloadChecksumValidation().calculateMD5(file) ?: ""
        } catch (e: PackageManager.NameNotFoundException) {
            appMD5 = ""
            Log.e("ApkDownload", "Can't find application md5 " + e.message)
        }
        return appMD5
    }

    private fun ensureStoragePermissions(activity: Activity, completion: (Boolean) -> Unit = { }) {
        // On Android 11 and later, broad storage access is granted from a settings screen, not a
        // runtime dialog. If access is missing, that screen is opened and completion is not called
        // here, so the user must press confirm again after granting it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (!Environment.isExternalStorageManager()) {
                try {
                    val uri = Uri.parse("package:com.torratix.ecr")
                    // Opens the all-files access page for this package. If starting it throws, the
                    // general all-files access list is opened instead.
                    startActivity(Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, uri))
                } catch (e: Exception) {
                    val intent = Intent()
                    intent.action = Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION
                    startActivity(intent)
                }
            } else {
                completion(true)
            }
        } else {
            val permission = ActivityCompat.checkSelfPermission(
                    activity,
                    Manifest.permission.READ_EXTERNAL_STORAGE
            )
            if (permission != PackageManager.PERMISSION_GRANTED) {
                // The result of this request arrives through the activity's permission callback
                // under REQUEST_EXTERNAL_STORAGE, and completion is not invoked in this branch.
                ActivityCompat.requestPermissions(
                        activity,
                        PERMISSIONS_STORAGE,
                        REQUEST_EXTERNAL_STORAGE
                )
            } else {
                completion(true)

            }
        }
    }

    override fun onFail() {
        MainThreadExecutor().execute {
            enableButtons()
            // Sets both the text and the TextView error indicator; onDownloadStart clears the
            // indicator again before a new attempt.
            requireView().findViewById<MaterialTextView>(R.id.downloadMessage)?.text =
                    context?.getString(R.string.download_apk_failed)
            requireView().findViewById<MaterialTextView>(R.id.downloadMessage)?.error =
                    context?.getString(R.string.download_apk_failed)
        }
    }

    override fun onComplete() {
        MainThreadExecutor().execute {
            enableButtons()
            // Buttons are re-enabled before dismissing because onDownloadStart disabled them for
            // the length of the download.
            dialog?.dismiss()
        }
    }

    override fun onProgress(progress: Int) {
        MainThreadExecutor().execute {
            requireView().findViewById<MaterialTextView>(R.id.downloadMessage)?.text =
                    context?.getString(R.string.download_apk_download_in_progress)
            // progress is shown as given, e.g. 42 sets the bar to 42 and the label to "42 %".
            requireView().findViewById<ProgressBar>(R.id.downloadProgressBar)?.progress = progress
            requireView().findViewById<MaterialTextView>(R.id.progressPercentage)?.text =
                    "$progress %"
        }
    }

    override fun onDownloadStart() {
        MainThreadExecutor().execute {
            // Disabling cancel and confirm keeps the dialog from being closed or a second download
            // from starting while this one runs.
            disableButtons()
            requireView().findViewById<LinearLayout>(R.id.progressLayout)?.visibility = View.VISIBLE
            requireView().findViewById<MaterialTextView>(R.id.downloadMessage)?.error = null
        }
    }

    override fun onNoUpdates() {
        // Set on the calling thread before posting, so a confirm press handled after this point
        // already takes the dismiss path.
        hasNewUpdates = false
        MainThreadExecutor().execute {
            requireView().findViewById<MaterialTextView>(R.id.downloadMessage)?.text =
                    context?.getString(R.string.download_apk_no_updates)
        }
    }

    override fun setPresenter(presenter: CheckUpdatesDialogFragmentPresenter) {
        this.presenter = presenter
    }

    override fun createPresenter(): CheckUpdatesDialogFragmentPresenter {
        // Also stores the new presenter in the field, so callers may ignore the return value.
        presenter = CheckUpdatesDialogFragmentPresenterImpl(this)
        return presenter
    }

    private fun disableButtons() {
        requireView().findViewById<MaterialButton>(R.id.cancel)?.isEnabled = false
        requireView().findViewById<MaterialButton>(R.id.confirm)?.isEnabled = false
    }

    private fun enableButtons() {
        requireView().findViewById<MaterialButton>(R.id.cancel)?.isEnabled = true
        requireView().findViewById<MaterialButton>(R.id.confirm)?.isEnabled = true
    }

    companion object {
        const val TAG = "CheckUpdatesDialog"
        const val REQUEST_EXTERNAL_STORAGE = 1
        const val DEFAULT_MODEL_TAG = "default"
        const val T412_MODEL_TAG = "t412"
        /**
         * Matched with containsMatchIn against the uppercased model name, so they hit anywhere in
         * the string and are case-sensitive only in the sense that the input is already uppercase.
         */
        val T412_MODEL = "T-412".toRegex()
        val CB1004_MODEL = "CB1004".toRegex()
        val CB1004_OLD_MODEL = "UF227UX".toRegex()
        const val TOTAL_PROGRESS = "/100"
    }
}
