/*
 * Keeps a local copy of the icon set in step with a checksum fetched from a server. downloadIcons
 * checks connectivity first. It then fetches the checksum on a new thread through getIconsChecksum
 * and compares it with the one saved in Icons.SharedPreferences, stopping if they match. Otherwise
 * it hands a FileDownloader a request for icons.zip, with the icons folder as the unzip target,
 * and a listener that saves the new checksum.
 */
package com.torratix.ecrmodel.fileDownloadService

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.File
import java.io.FileNotFoundException
import java.net.ConnectException
import java.net.URL
import javax.net.ssl.SSLHandshakeException
import org.json.JSONException
import org.json.JSONObject

class IconsDownload {

    fun downloadIcons(context: Context, iconChecksumUrl: String, iconDownloadUrl: String) {
        val isConnected = FileDownloader.isOnline(context)
        if (!isConnected) {
            return
        }

        // The checksum fetch does blocking network I/O, which Android does not allow on the main
        // thread, so all work after the online check runs here.
        val downloadThread = Thread(Runnable {

            val sharedPreferences = context.getSharedPreferences("Icons.SharedPreferences", Context.MODE_PRIVATE)

            val previousDownloadedIconsChecksum =
                sharedPreferences.getString("IconsChecksum", null)

            val newIconsChecksum = IconsDownload().getIconsChecksum(iconChecksumUrl)

            // Icons are already up to date
            if (previousDownloadedIconsChecksum != null && previousDownloadedIconsChecksum == newIconsChecksum) {
                return@Runnable
            }

            val listener = object : OnFileDownloadStatusListener {
                override fun onDownloadCorrupted() {

                }

                // Only completion saves the checksum, so a failed or corrupted download leaves the
                // old value and the next call tries again.
                override fun onDownloadCompleted() {
                    val editor = sharedPreferences.edit()
                    editor.putString("IconsChecksum", newIconsChecksum)
                    editor.apply()
                }

                override fun onDownloadStarted() {

                }

                override fun onDownloadProgress(progress: Int) {

                }

                override fun onDownloadFailed() {

                }
            }

            val localOutputPath = File(context.filesDir, downloadIconsFileName).absolutePath
            val localUnzipPath = File(context.filesDir, "icons").absolutePath

            // Unzip downloaded zip file
            val downloadDetails = FileDownloadService.DownloadRequest(
                iconDownloadUrl,
                localOutputPath,
                true,
                localUnzipPath,
                true,
                "md5Type"
            )

            val mainHandler = Handler(Looper.getMainLooper())
            FileDownloader(mainHandler).apply {
                this.downloadDetails = downloadDetails
                onDownloadStatusListener = listener
            }.download(context, newIconsChecksum)

        })

        downloadThread.start()
    }

    private fun getIconsChecksum(iconChecksumUrl: String): String? {
        var result: String? = null
        try {
            val checksumRequest = URL(iconChecksumUrl)

            val checksumResponse = JSONObject(checksumRequest.readText())
            // For {"success":true,"data":"ab12"} the result is "ab12". A false flag leaves null,
            // and a missing or non-boolean flag throws JSONException, which is caught below.
            if (checksumResponse.getBoolean(checksumResponseSuccess)) {
                result = checksumResponse.get(checksumResponseData).toString()
            }
        } catch (e: JSONException) {
            Log.w("Icons checksum", Log.getStackTraceString(e))
        } catch (e: ConnectException) {
            Log.w("Icons connection", Log.getStackTraceString(e))
        } catch (e: FileNotFoundException) {
            Log.w("Icons connection", Log.getStackTraceString(e))
        } catch (e: SSLHandshakeException) {
            Log.w("Icons connection", Log.getStackTraceString(e))
        } catch (e: Exception) {
            // Any other failure, such as a malformed URL, is only logged, so the method returns
            // null instead of throwing.
            Log.w("Icons connection", Log.getStackTraceString(e))
        }

        return result
    }

    companion object {
        private const val downloadIconsFileName = "icons.zip"

        private const val checksumResponseSuccess = "success"
        private const val checksumResponseData = "data"

    }
}
