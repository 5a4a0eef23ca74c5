/*
 * Checks at start-up whether a newer build of the app is published, then either continues to the
 * splash screen or offers an update. onCreate reads the stored identity id and calls checkUpdate,
 * which fetches the latest release record on a background executor, returns to the main thread and
 * compares the record's MD5 with an MD5 of the installed APK. When they differ and the record is
 * usable, storage access is secured first, then UpdaterDialog is shown. The pending record is kept
 * in response so the permission result or the return from settings can resume the flow. Every way
 * onward goes through safeStartActivity, whose isExiting flag lets only the first call start the
 * splash activity.
 */
package com.torratix.ecr.cro

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.util.Log
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.lifecycle.lifecycleScope
import com.torratix.ecr.Application
import com.torratix.ecr.Device
import com.torratix.ecr.cro.api.FreshApApiManager
import com.torratix.ecr.cro.api.FreshApEndpoints
import com.torratix.ecr.screenHome.home.ApkDownload
import com.torratix.ecr.utils.NetworkConnection
import com.torratix.ecrmodel.MainThreadExecutor
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.fileDownloadService.ApkData
import com.torratix.ecrmodel.fileDownloadService.ResponseApkData
import com.google.android.material.textview.MaterialTextView
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.math.BigInteger
import java.net.ConnectException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Locale
import java.util.concurrent.Executors
import javax.net.ssl.SSLHandshakeException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject

/**
 * Acts as the UpdaterDialog's listener; onFail is its route back to normal start-up.
 */
class UpdateActivityCro : AppCompatActivity(), UpdaterDialog.DownloadFinishInterface {

    /**
     * Taken from the Application in onCreate; only its applicationContext is read here, to locate
     * downloaded files under filesDir.
     */
    lateinit var ecrModel: Model

    /**
     * Set by the first safeStartActivity call so later success, failure or dialog callbacks cannot
     * start the splash screen a second time.
     */
    private var isExiting = false

    /**
     * True only while the user has been sent to the all-files-access settings screen; onResume
     * checks it and clears it.
     */
    private var awaitingAllFilesAccess = false

    /**
     * Latest release record from the last lookup that got past the error check, kept so the
     * permission continuations can open the dialog without a second request.
     */
    var response: ResponseApkData? = null

    private val PERMISSIONS_STORAGE = arrayOf(
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    )
    private val PERMISSIONS_STORAGE_A12 = arrayOf(
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast requires the process Application class to be com.torratix.ecr.Application; any
        // other class throws ClassCastException here.
        ecrModel = (applicationContext as Application).ecrModel

        if (Device.isPhone()) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        // Window features must be requested before setContentView, otherwise the call throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        setContentView(R.layout.update_activity_layout)

        // Empty string when no identity was ever stored; it is still sent with the lookup.
        val identityId = getIdentityIdFromSharedPrefs()
        Log.d(TAG, "IDENTITY " + identityId)
        checkUpdate(identityId)
    }

    private fun checkUpdate(identityId: String) {
        // When offline, or with the updater switched off in the build, no version comparison
        // happens and start-up continues at once.
        if (isConnectedToNetwork() && BuildConfig.USE_UPDATER) {
            val tag = getDeviceTag()
            val latestUrl = Application.serverUrl("https://apk.updates.example") + FreshApEndpoints.latestApk(tag)
            Log.d(TAG, "latesturl = " + latestUrl)

            // The completion is invoked from the HTTP Callback, not on the main thread, so every
            // UI step and navigation is posted to the main thread.
            getApkResponseData(latestUrl, identityId) { response, error ->
                MainThreadExecutor().execute {
                    if (error == null && response != null) {
                        val newMd5 = response.data?.apkMD5
                        val fileName = response.data?.fileName
                        val appId = response.data?.appId

                        // Hashes the installed APK file itself; an unreadable file gives an empty
                        // string, which differs from any real MD5 and so leads to the update
                        // branch.
                        val currentMd5 = getAppMd5(applicationContext)
                        Log.d(TAG, "md5 current " + currentMd5 + " new md5: " + newMd5)

                        this.response = response

                        // Equal hashes mean the installed build is already the published one: the
                        // downloaded copy of that file, if any, is removed and start-up continues.
                        if (currentMd5 == newMd5) {
                            fileName?.let { deleteDownloadedFile(it) }
                            safeStartActivity(SplashActivityCro::class.java)
                        } else {
                            Log.d(TAG, "newMd5 " + newMd5)
                            Log.d(TAG, "newFileName " + fileName)
                            Log.d(TAG, "appId " + appId)

                            // A field is usable only when present and not the text "null"; the
                            // file name must also end in .apk in any letter case. Example:
                            // fileName "Update.APK" passes, while "update.zip" sends the user to
                            // the splash screen instead.
                            val validMd5 = newMd5 != null && newMd5 != "null"
                            val validFileName = fileName != null && fileName != "null" && fileName.endsWith(".apk", ignoreCase = true)
                            val validAppId = appId != null && appId != "null"
                            if (validMd5 && validFileName && validAppId) {
                                // Shows the title and download progress bar and hides the
                                // configuration spinner and identity texts, preparing the screen
                                // for the dialog.
                                hideLoading()
                                // If permission is not granted yet, this callback never fires.
                                // Continuation then happens in onRequestPermissionsResult using
                                // the stored response, or, on Android 11+, in onResume after
                                // returning from the settings screen.
                                ensureStoragePermissions(this) { isGranted ->
                                    if (isGranted) {
                                        openUpdateDialog(response, tag)
                                    }
                                }
                            } else {
                                safeStartActivity(SplashActivityCro::class.java)
                            }
                        }
                    } else {
                        // Covers both a transport error and a reply whose message was not the
                        // success code, where the lookup returns a null record with a null error.
                        safeStartActivity(SplashActivityCro::class.java)
                    }
                }
            }
        } else {
            // Starts an asynchronous lookup only to learn the published file name and delete that
            // download; the navigation below does not wait for it.
            deleteFileIfExists(identityId)
            safeStartActivity(SplashActivityCro::class.java)
        }
    }

    private fun hideLoading() {
        findViewById<TextView>(R.id.onboarding_title)?.visibility = View.VISIBLE
        findViewById<ProgressBar>(R.id.updateProgressBar)?.visibility = View.VISIBLE
        findViewById<MaterialTextView>(R.id.textView2)?.visibility = View.GONE
        findViewById<ProgressBar>(R.id.progress_configuration)?.visibility = View.GONE
        findViewById<MaterialTextView>(R.id.text_identity_header)?.visibility = View.GONE
        findViewById<MaterialTextView>(R.id.text_identity)?.visibility = View.GONE

    }

    private fun getIdentityIdFromSharedPrefs(): String {
        val sharedPrefs = this.getSharedPreferences(
            "SHARED_PREFS", Context.MODE_PRIVATE
        )
        return sharedPrefs.getString("identity_ID", "") ?: ""
    }

    private fun deleteFileIfExists(identityId: String) {
        val responseUrl = Application.serverUrl("https://apk.updates.example") + FreshApEndpoints.latestApk(getDeviceTag())

        // Unlike checkUpdate, this completion is not posted to the main thread, so the deletion
        // runs on the thread that invokes the callback.
        getApkResponseData(responseUrl, identityId) { response, error ->
            if (error == null && response != null) {
                val newMd5 = response.data?.apkMD5
                val fileName = response.data?.fileName
                Log.d(TAG, "md5 current " + getAppMd5(applicationContext) + " new md5: " + newMd5)
                fileName?.let { deleteDownloadedFile(it) }
            }
        }
    }

    private fun getDeviceTag(): String {
        // The model is uppercased and logged only; the when below has just an else branch, so
        // every device gets A1_ALL_TAG.
        val deviceModel = Build.MODEL.uppercase(Locale.getDefault())
        Log.d(TAG, "device model $deviceModel")
        return when {
            else -> A1_ALL_TAG
        }
    }

    private fun getAppMd5(context: Context): String {
        return try {
            val applicationInfo = context.packageManager.getPackageInfo(
                context.packageName, PackageManager.GET_META_DATA
            ).applicationInfo
            // sourceDir is the path of the installed base APK, the file that is hashed.
            val file = applicationInfo?.sourceDir?.let { File(it) }
            val md5 = calculateMD5(file)
            // A null hash, from a missing algorithm or a file that cannot be opened, becomes an
            // empty string, as does NameNotFoundException.
            md5 ?: ""
        } catch (e: PackageManager.NameNotFoundException) {
            Log.e(TAG, "Can't find application md5 " + e.message)
            ""
        }
    }

    private fun calculateMD5(updateFile: File?): String? {
        val digest: MessageDigest
        try {
            digest = MessageDigest.getInstance("MD5")
        } catch (e: NoSuchAlgorithmException) {
            Log.e("ChecksumValidation", "Exception while getting digest", e)
            return null
        }

        val inputStream: InputStream
        try {
            inputStream = FileInputStream(updateFile)
        } catch (e: FileNotFoundException) {
            Log.e("ChecksumValidation", "Exception while getting FileInputStream", e)
            return null
        }

        // Reads in 8 KB blocks so the APK is never held in memory at once; the loop ends when read
        // returns -1 at end of file.
        val buffer = ByteArray(8192)
        var read: Int
        try {
            while (inputStream.read(buffer).also { read = it } > 0) {
                digest.update(buffer, 0, read)
            }
            val md5sum = digest.digest()
            // Signum 1 makes the digest a non-negative number, so toString(16) has no minus sign
            // but drops leading zeros.
            val bigInt = BigInteger(1, md5sum)
            var output = bigInt.toString(16)
            // Fill to 32 chars
            output = String.format("%32s", output).replace(' ', '0')
            return output
        } catch (e: IOException) {
            // A read failure is rethrown unchecked; getAppMd5 catches only NameNotFoundException,
            // so it reaches checkUpdate's main-thread block.
            throw RuntimeException("Unable to process file for MD5", e)
        } finally {
            // Runs after both the normal return and the rethrow, so the stream is closed on either
            // path.
            try {
                inputStream.close()
            } catch (e: IOException) {
                Log.e("ChecksumValidation", "Exception on closing MD5 input stream", e)
            }
        }
    }

    private fun deleteDownloadedFile(fileName: String) {
        // Empty names are skipped; the path comes from ApkDownload.getFilePath under the app's
        // private filesDir, and a file that does not exist is left alone.
        if (fileName.isNotEmpty()) {
            val apkDownload = ApkDownload()
            val path = apkDownload.getFilePath(fileName, ecrModel.applicationContext.filesDir)
            val apkFile = File(path)
            if (apkFile.exists()) {
                apkFile.delete()
            }
        }
    }

    private fun ensureStoragePermissions(
        activity: Activity,
        completion: (Boolean) -> Unit = {}
    ) {
        // From Android 11 (API 30), all-files access is a special permission granted on a settings
        // screen rather than through a runtime dialog.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (!Environment.isExternalStorageManager()) {
                // Set before leaving so onResume knows that the return from settings should
                // continue the update.
                awaitingAllFilesAccess = true
                try {
                    val intent = Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)
                    // Opens the settings page for this package; if starting it throws, the catch
                    // opens the general all-files-access list instead.
                    val uri = Uri.parse("package:com.torratix.ecr.cro")
                    startActivity(intent.setData(uri))
                } catch (e: Exception) {
                    startActivity(Intent().apply {
                        action = Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION
                    })
                }
            } else completion(true)
        } else {
            // Check if we have read permission
            val permission = ActivityCompat.checkSelfPermission(
                activity,
                Manifest.permission.READ_EXTERNAL_STORAGE
            )
            // Only the read permission is checked, but both read and write are requested, under
            // REQUEST_EXTERNAL_STORAGE.
            if (permission != PackageManager.PERMISSION_GRANTED) {
                // We don't have permission so prompt the user
                ActivityCompat.requestPermissions(
                    activity,
                    PERMISSIONS_STORAGE,
                    REQUEST_EXTERNAL_STORAGE
                )
            } else completion(true)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        when (requestCode) {
            REQUEST_EXTERNAL_STORAGE -> {
                // Only the first result, the read permission as listed in PERMISSIONS_STORAGE,
                // decides; an empty results array counts as denial.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "user granted permission with requestCode: $requestCode")
                    // The tag is recomputed here and gives the same value as in checkUpdate.
                    this.response?.let { openUpdateDialog(it, getDeviceTag()) }
                } else {
                    Log.d(TAG, "user denied permission with requestCode: $requestCode")
                    // Denial closes the activity without going on to the splash screen.
                    finish()
                }
            }
        }
    }

    private fun safeStartActivity(cls: Class<*>) {
        // Only the first caller navigates; this activity is not finished here.
        if (isExiting) return
        isExiting = true
        val intent = Intent(this, cls)
        startActivity(intent)
    }

    fun openUpdateDialog(response: ResponseApkData, deviceTag: String) {
        MainThreadExecutor().execute {
            val updaterDialog = UpdaterDialog()
            updaterDialog.activity = this
            updaterDialog.listener = this
            updaterDialog.responseApkData = response
            updaterDialog.deviceTag = deviceTag
            // Back presses and outside taps cannot dismiss the dialog.
            updaterDialog.isCancelable = false
            // Defers showing until the activity is resumed, so a call made while settings or the
            // permission dialog is in front waits instead of committing a fragment transaction
            // while stopped.
            lifecycleScope.launchWhenResumed {
                if (!supportFragmentManager.isDestroyed) updaterDialog.show(
                    supportFragmentManager,
                    TAG
                )
                else Log.d(TAG, "fragment manager destroyed")
            }
        }
    }

    private fun isConnectedToNetwork(): Boolean {
        return NetworkConnection.isConnectedToNetwork(this)
    }

    /**
     * Called by UpdaterDialog through DownloadFinishInterface; continues with normal start-up.
     */
    override fun onFail() {
        safeStartActivity(SplashActivityCro::class.java)
    }

    override fun onResume() {
        super.onResume()
        Log.d(TAG, "resume")
        // onResume also runs on first start and after the runtime permission dialog; the flag
        // limits this to a return from the all-files settings screen with access now granted. If
        // access is still missing, the flag stays set and nothing happens.
        if (awaitingAllFilesAccess && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
            Environment.isExternalStorageManager()
        ) {
            // Cleared first so a later resume does not open a second dialog.
            awaitingAllFilesAccess = false
            this.response?.let { openUpdateDialog(it, getDeviceTag()) }
        }
    }

    private fun getApkResponseData(
        latestApkUrl: String,
        identityId: String,
        completion: (ResponseApkData?, Error?) -> Unit = { _, _ -> }
    ) {
        // Assigned only on a success message; otherwise completion receives null data together
        // with a null error.
        var responseApkData: ResponseApkData? = null
        // A new single-thread executor is created per call; it only issues the request, and the
        // result arrives later through the Callback.
        Executors.newSingleThreadExecutor().execute {
            FreshApApiManager.getInstance()
                .getLatestFreshAppVersion(latestApkUrl, identityId, object : Callback {
                    override fun onResponse(call: Call, response: Response) {
                        try {
                            if (response.code == 200) {
                                // Expected shape: top-level message and code plus a result object
                                // holding id, filename and md5; a missing key throws
                                // JSONException, handled below.
                                val jsonResponse = JSONObject(response.body?.string().toString())
                                if (jsonResponse.getString("message") == "fa.msg.success") {
                                    val result = jsonResponse.get("result").toString()
                                    val resultJsonObject = JSONObject(result)
                                    val apkData = ApkData(
                                        resultJsonObject.getString("id"),
                                        resultJsonObject.getString("filename"),
                                        resultJsonObject.getString("md5")
                                    )
                                    responseApkData = ResponseApkData(
                                        jsonResponse.getString("message"),
                                        jsonResponse.getString("code"),
                                        apkData
                                    )
                                }
                                completion(responseApkData, null)
                            } else {
                                Log.e(TAG, "Error fetching latest apk ${response.code}")
                                // Any non-200 status is reported as a generic localized error; the
                                // status itself is only logged.
                                completion(
                                    null,
                                    Error(applicationContext.getString(com.torratix.ecr.R.string.error_unknown))
                                )
                            }
                        } catch (e: JSONException) {
                            Log.e(TAG, "Can't parse the response: $e")
                            completion(
                                null,
                                Error(applicationContext.getString(com.torratix.ecr.R.string.error_unknown))
                            )
                        } catch (e: ConnectException) {
                            completion(
                                null,
                                Error(applicationContext.getString(com.torratix.ecr.R.string.error_unknown))
                            )
                            Log.e(TAG, "Apk connection error " + e.stackTraceToString())
                        } catch (e: FileNotFoundException) {
                            completion(
                                null,
                                Error(applicationContext.getString(com.torratix.ecr.R.string.error_unknown))
                            )
                            Log.e(TAG, "Apk file error " + e.stackTraceToString())
                        } catch (e: SSLHandshakeException) {
                            completion(
                                null,
                                Error(applicationContext.getString(com.torratix.ecr.R.string.error_unknown))
                            )
                            Log.e(TAG, "Apk ssl error " + e.stackTraceToString())
                        } catch (e: Exception) {
                            completion(
                                null,
                                Error(applicationContext.getString(com.torratix.ecr.R.string.error_unknown))
                            )
                            Log.e(TAG, "Apk exception " + e.stackTraceToString())
                        } finally {
                            // The body is closed on every path, including after string() has
                            // already read it.
                            response.body?.close()
                        }
                    }

                    override fun onFailure(call: Call, e: java.io.IOException) {
                        // Transport failures pass the exception message, which may be null, as the
                        // error text.
                        Log.e(TAG, "Error fetching latest apk " + e.message)
                        completion(null, Error(e.message))
                    }
                })
        }
    }

    companion object {
        /**
         * Used as the log tag and as the fragment tag of the update dialog.
         */
        const val TAG = "UpdateActivity"

        /**
         * Request code matched in onRequestPermissionsResult.
         */
        const val REQUEST_EXTERNAL_STORAGE = 1

        val T412_MODEL = Regex("T-412")
        val CB1004_MODEL = Regex("CB1004")

        const val T412_MODEL_TAG = "t412"
        /**
         * The only tag getDeviceTag returns.
         */
        const val A1_ALL_TAG = "all"
        const val DEFAULT_MODEL_TAG = "default"

    }
}
