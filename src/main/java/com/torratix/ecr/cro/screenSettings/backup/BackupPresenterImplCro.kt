/*
 * Restores a backup either through the inherited flow, when BuildConfig.TAKE_CUSTOMER_BACKUP is
 * true, or by uploading the zipped restore file to a restore endpoint with an encrypted password
 * token. restoreBackup shows a progress dialog, picks the URL and asks generateToken for the
 * token. generateToken RSA-encrypts the password on the model's handler and posts the result back
 * to the caller's looper. The upload callback counts only HTTP 200 as success: it records the
 * restore status and shows an in-progress dialog. Every other outcome goes to onRestoreFailed,
 * which deletes the zip and shows a failure dialog.
 */
package com.torratix.ecr.cro.screenSettings.backup

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.torratix.ecr.cro.BuildConfig
import com.torratix.ecr.cro.R
import com.torratix.ecr.screenSettings.backup.BackupPresenterImpl
import com.torratix.ecr.screenSettings.backup.BackupView
import com.torratix.ecr.utils.Environment
import com.torratix.ecrmodel.api.APIEndpoints
import java.io.File
import java.io.IOException
import javax.crypto.Cipher
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.spongycastle.util.encoders.Base64

class BackupPresenterImplCro(@Transient private var view: BackupView.BaseFragment?) : BackupPresenterImpl(view) {

    override fun restoreBackup(password: String) {
        if(BuildConfig.TAKE_CUSTOMER_BACKUP != true){
            view?.showProgressDialog(true)

            val zippedFile = File(environment.getRestoreFolderLocation()+Environment.tempRestoreFolderName+restoreFileExstension)

            var url = APIEndpoints.restorePost()
            // With forced HTTPS the restore path is prefixed with the sync base, so the upload
            // goes to an absolute address rather than the bare restore path.
            if(view?.model?.configService?.config?.device?.forceHttps() == true) {
                url = "${APIEndpoints.sync()}${APIEndpoints.restorePost()}"
            }

            // A null token means encryption failed, and the upload is skipped in favour of the
            // failure path.
            generateToken(password,  { token, error ->
                if (token != null) {
                    val apiManager = view?.model?.apiManager
                    apiManager?.postRestoreZipFile(token, url, zippedFile, object : Callback {
                        override fun onFailure(call: Call, e: IOException) {
                            onRestoreFailed(zippedFile)
                            Log.d("BackupManager", "failure -- > ${e.message}")
                        }

                        override fun onResponse(call: Call, response: Response) {
                            try {
                                Log.d("BackupManager", "response $response")
                                // Only 200 is success; any other code, including other 2xx codes,
                                // takes the failure path and deletes the zip.
                                if (response.code == 200) {
                                    view?.model?.setRestoreStatus(true, password)
                                    view?.hideProgressDialog()
                                    view?.let {
                                        val title = it.model?.applicationContext?.getString(R.string.backup_title_in_progress)
                                                ?: ""
                                        val msg = it.model?.applicationContext?.getString(R.string.backup_msg_in_progress)
                                        it.showRestoreBackupMessageDialog(title, Error(msg), false)
                                    }
                                } else {
                                    onRestoreFailed(zippedFile)
                                }
                            } finally {
                                // Closing the body source in finally releases the response on both
                                // the success and the failure branch.
                                response.body?.source()?.close()
                            }
                        }
                    })

                } else {
                    onRestoreFailed(zippedFile)
                }
            })
        } else {
            super.restoreBackup(password)
        }
    }

    private fun generateToken(password: String, completion: (String?, Error?) -> Unit) {
        // Assigned only inside the try; the return@post in the catch keeps the success post from
        // running when it was never set.
        var encPasswordBase64: String

        // Deliver the result on the calling thread's looper, or on the main looper if it has none.
        val mainLooper = Looper.myLooper() ?: Looper.getMainLooper()
        view?.model?.handler?.post {
            try {
                // Encrypt the password using ECR Publisher's public key (CA Certificate).
                val publicKey = view?.model?.ecrPki?.getCaCertificate()?.publicKey
                val passwordData = password.encodeToByteArray()
                val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
                // A missing key, or a password longer than PKCS1 padding allows (key bytes minus
                // 11, e.g. 245 bytes for a 2048-bit key), makes encryption throw and lands in the
                // catch.
                cipher.init(Cipher.ENCRYPT_MODE, publicKey)
                val encryptedBytes = cipher.doFinal(passwordData)
                // The ciphertext is as long as the key modulus, e.g. 256 bytes for a 2048-bit key,
                // which Base64 turns into 344 characters.
                encPasswordBase64 = String(Base64.encode(encryptedBytes))
            } catch (e: Exception) {
                Log.e("BackupManager", "Can't encrypt password using ECR Publisher's public key: $e")
                Handler(mainLooper).post {
                    val error = Error(view?.model?.applicationContext?.getString(R.string.error_generate_token_invalid_pubkey))
                    completion(null, error)
                }
                // Leaves the posted block so the success completion below is not also delivered.
                return@post
            }

            // Successfully generated the token.
            Handler(mainLooper).post {
                completion(encPasswordBase64, null)
            }
        }
    }

    /**
     * Shared by all three failure paths (network error, non-200 response, no token), so each one
     * removes the zip and closes the progress dialog before the failure dialog appears.
     */
    fun onRestoreFailed(zippedFile: File) {
        if (zippedFile.exists()) {
            zippedFile.delete()
        }
        view?.hideProgressDialog()

        view?.let { view ->
            val title = view.model?.applicationContext?.getString(R.string.backup_title_restore_failed)
                ?: ""
            val msg = view.model?.applicationContext?.getString(R.string.error_restore_failed)
            view.showRestoreBackupMessageDialog(title, Error(msg), true)
        }
    }
}
