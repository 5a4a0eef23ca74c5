/*
 * Handles the fiscalization settings screen for this variant and moves a password-protected
 * certificate to and from a remote endpoint. It hides two base-presenter options, forwards the
 * credential popup to the view, and opens the certificate download page in a browser. It offers
 * two certificate formats, and each one can only be read by its own partner method. encrypt and
 * decrypt use AES-GCM through Tink, while encryptBouncy and decryptBouncy use AES-CBC with PKCS7
 * padding and the IV written first. All four derive a 256-bit key with PBKDF2 over the fixed SALT
 * at 10000 iterations. The network methods never throw to the caller; they report through
 * completion callbacks, passing either a value or an Error that carries a localized message.
 */
package com.torratix.ecr.cro.screenSettings.fiscalization

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Log

import com.torratix.ecr.cro.R
import com.torratix.ecr.cro.api.FreshApApiManager
import com.torratix.ecr.screenSettings.fiscalization.FiscalizationPresenterImpl
import com.google.crypto.tink.config.TinkConfig
import com.google.crypto.tink.subtle.AesGcmJce
import com.google.crypto.tink.subtle.Base64

import java.io.IOException
import java.nio.charset.StandardCharsets
import java.security.GeneralSecurityException
import java.security.SecureRandom
import java.security.Security

import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

import org.json.JSONObject
import org.koin.java.KoinJavaComponent
import org.spongycastle.crypto.PBEParametersGenerator
import org.spongycastle.crypto.engines.AESEngine
import org.spongycastle.crypto.generators.PKCS5S2ParametersGenerator
import org.spongycastle.crypto.modes.CBCBlockCipher
import org.spongycastle.crypto.paddings.PaddedBufferedBlockCipher
import org.spongycastle.crypto.params.KeyParameter
import org.spongycastle.crypto.params.ParametersWithIV
import org.spongycastle.jce.provider.BouncyCastleProvider

import providers.AndroidResourcesProvider

/**
 * viewCro is kept as its own typed field so that calls only FiscalizationViewCro offers, such as
 * getLicenseFromSp, can reach the view.
 */
class FiscalizationPresenterCroImpl(
    private var viewCro: FiscalizationViewCro
) : FiscalizationPresenterImpl(viewCro) {

    /**
     * Resolved lazily from Koin on first use, so AndroidResourcesProvider must be registered
     * before any error message is built.
     */
    private val androidResourcesProvider: AndroidResourcesProvider by KoinJavaComponent.inject(AndroidResourcesProvider::class.java)

    /**
     * Both flags are fixed to false here, whatever the base presenter would return.
     */
    override fun shouldShowFiscalizeCardPaidReceipt(): Boolean = false

    override fun shouldShowRegime(): Boolean = false

    /**
     * Delegates to the view, which decides when onResult runs and with what value.
     */
    override fun showPopupCertCredentialDialog(onResult: (String?) -> Unit) {
        viewCro.showPopupCertCredentialDialog(onResult)
    }

    /**
     * The token is inserted into the path without escaping, so it must already be URL-safe; for
     * example, token abc gives a path ending in download/abc/auth.
     */
    override fun openDownloadPage(certificateToken: String) {
        val httpIntent = Intent(Intent.ACTION_VIEW)
        val fullPath = "https://usercert.fina.hr/cms-user-portal/download/$certificateToken/auth"
        val uri = Uri.parse(fullPath)
        httpIntent.data = uri
        viewCro.startActivity(httpIntent)
    }

    companion object {
        const val TAG = "FiscalizationPresenterCroImpl"
        const val KEY_CERT_BASE_64 = "certb64"
        /**
         * Encoded as UTF-8 by all four crypto methods; changing any character, including the
         * non-ASCII letters or line breaks, changes every derived key and makes stored ciphertext
         * unreadable.
         */
        const val SALT =
            "Radost krasi sve ljepote,\nKćeri iz Elizija,\nOpojna ti moć krasote,\nUzvišena misija.\n" +
                    "\nTvoje snove vežu niti\nŠto rastavi moda zla,\nSvi će ljudi braća biti,\nKrilo tvoje spajat' zna.\n" +
                    "\nKomu bješe sklona sreća\nBiti drugu vjeran drug,\nTomu sreća još je veća\nPrimit' u svoj topli krug\n" +
                    "\nMa i samo jedno biće\nKoje svojim smije zvat',\nA tko nema takvo biće,\nPlačuć' skrit' se mora znat'."
    }

    /**
     * Reverses encrypt: it Base64-decodes the input, derives the key from userPass, and lets
     * AES-GCM verify the tag. Any failure, such as malformed Base64, a wrong password or altered
     * data, is logged and returns null instead of throwing.
     */
    fun decrypt(encryptedCertificateBase64: String, userPass: String): ByteArray? {
        val salt = SALT.toByteArray(charset("UTF-8"))

        return try {
            val encryptedCert = Base64.decode(encryptedCertificateBase64, Base64.DEFAULT)
            // Older devices fall back to PBKDF2WithHmacSHA1
            val keyFactory =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                else
                    SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
            val password = userPass.toCharArray()
            // The salt, 10000 iterations and 256-bit length must match encrypt, or the GCM tag
            // check fails.
            val passwordKey = keyFactory.generateSecret(PBEKeySpec(password, salt, 10000, 256))
            // Null associated data, the same as in encrypt.
            AesGcmJce(passwordKey.encoded).decrypt(encryptedCert, null)
        } catch (ex: Exception) {
            Log.e(TAG, "Error decrypting certificate")
            null
        }
    }

    /**
     * Unlike the other three crypto methods, this one lets failures escape as exceptions instead
     * of returning null.
     */
    @Throws(GeneralSecurityException::class)
    fun encrypt(cert: ByteArray, userPassword: String): String {
        val salt = SALT.toByteArray(charset("UTF-8"))

        TinkConfig.register()
        val password = userPassword.toCharArray()
        val skf = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        val key = skf.generateSecret(PBEKeySpec(password, salt, 10000, 256))
        val encrypted = AesGcmJce(key.encoded).encrypt(cert, null)
        // DEFAULT Base64 wraps long output in lines; decode accepts that form.
        return Base64.encodeToString(encrypted, Base64.DEFAULT)
    }

    /**
     * Writes one AES block (16 bytes) of IV followed by the CBC ciphertext, Base64-encoded;
     * decryptBouncy splits the data at the same boundary. Any exception prints its stack trace and
     * gives null.
     */
    fun encryptBouncy(
        cert: ByteArray,
        userPassword: String
    ): String? {
        try {
            // Security.addProvider does not add a provider whose name is already installed, so
            // repeated calls don't stack.
            Security.addProvider(BouncyCastleProvider())
            // Random source for the IV
            val random = SecureRandom()

            // Generate an AES secret key from the password
            val salt = SALT.toByteArray(StandardCharsets.UTF_8)
            val generator = PKCS5S2ParametersGenerator()
            generator.init(
                PBEParametersGenerator.PKCS5PasswordToBytes(userPassword.toCharArray()),
                salt,
                10000
            )
            // The size is in bits, so this yields a 32-byte AES-256 key;
            // PKCS5S2ParametersGenerator's default digest is SHA-1.
            val keyParam = generator.generateDerivedParameters(256) as KeyParameter

            // Encrypt the data with AES in CBC mode with PKCS7 padding
            val cipher = PaddedBufferedBlockCipher(CBCBlockCipher(AESEngine()))
            // A fresh IV on every call means the same certificate and password produce different
            // output each time.
            val ivBytes = ByteArray(cipher.blockSize).also { random.nextBytes(it) }
            val params = ParametersWithIV(keyParam, ivBytes)
            cipher.init(true, params)
            // PKCS7 always pads, so getOutputSize reserves room for it; for example, 1000 input
            // bytes become 1008, and 1008 bytes grow by a full block to 1024.
            val outBuf = ByteArray(cipher.getOutputSize(cert.size))
            val length1 = cipher.processBytes(cert, 0, cert.size, outBuf, 0)
            // doFinal writes the final padded block after the bytes processBytes emitted, so
            // totalLength is the exact ciphertext size.
            val length2 = cipher.doFinal(outBuf, length1)
            val totalLength = length1 + length2

            // Prepend the IV to the encrypted data
            val outputBuf = ByteArray(cipher.blockSize + totalLength)
            System.arraycopy(ivBytes, 0, outputBuf, 0, cipher.blockSize)
            System.arraycopy(outBuf, 0, outputBuf, cipher.blockSize, totalLength)

            // Base64 encode the output
            return Base64.encodeToString(outputBuf, Base64.DEFAULT)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * Input shorter than one block makes arraycopy throw, which is caught and gives null. A wrong
     * password usually fails the padding check in doFinal and also gives null.
     */
    fun decryptBouncy(
        encryptedData: String,
        userPassword: String
    ): ByteArray? {
        try {
            Security.addProvider(BouncyCastleProvider())
            // Decode the input from Base64
            val inputBuf = Base64.decode(encryptedData, Base64.DEFAULT)

            // Extract the IV and encrypted data from the input
            val cipher = PaddedBufferedBlockCipher(CBCBlockCipher(AESEngine()))
            val ivBytes = ByteArray(cipher.blockSize)
            System.arraycopy(inputBuf, 0, ivBytes, 0, ivBytes.size)
            // Everything after the IV is ciphertext; for example, 48 decoded bytes give a 16-byte
            // IV and 32 ciphertext bytes.
            val encryptedBuf = ByteArray(inputBuf.size - ivBytes.size)
            System.arraycopy(inputBuf, ivBytes.size, encryptedBuf, 0, encryptedBuf.size)

            // Generate an AES secret key from the password
            val salt = SALT.toByteArray(StandardCharsets.UTF_8)
            val generator = PKCS5S2ParametersGenerator()
            generator.init(
                PBEParametersGenerator.PKCS5PasswordToBytes(userPassword.toCharArray()),
                salt,
                10000
            )
            val keyParam = generator.generateDerivedParameters(256) as KeyParameter

            // Decrypt the data with AES in CBC mode with PKCS7 padding
            val params = ParametersWithIV(keyParam, ivBytes)
            cipher.init(false, params)
            // When decrypting, getOutputSize is an upper bound that still counts the padding
            // doFinal removes.
            val outBuf = ByteArray(cipher.getOutputSize(encryptedBuf.size))
            val length1 = cipher.processBytes(encryptedBuf, 0, encryptedBuf.size, outBuf, 0)
            val length2 = cipher.doFinal(outBuf, length1)
            val totalLength = length1 + length2

            // Trims the padding slots; for example, 32 ciphertext bytes holding 20 plaintext bytes
            // give length1 16 and length2 4, so the last 12 slots are dropped.
            return outBuf.sliceArray(0 until totalLength)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * Passes on exactly one of value or Error. A transport error keeps its own message, and a null
     * certificate becomes the localized import error. The default completion ignores the result.
     */
    fun getCertificateFromApi(completion: (String?, Error?) -> Unit = { _, _ -> }) {
        fetchCertificateFromCloud { encryptedCert, error ->
            if (error == null) {
                if (encryptedCert != null) {
                    completion(encryptedCert, null)
                } else {
                    completion(
                        null,
                        Error(androidResourcesProvider.getString(R.string.error_import_cert_from_pos))
                    )
                }
            } else {
                completion(null, Error(error.message))
            }
        }
    }

    /**
     * Reports success, as null, only when the reply is 200 and its JSON has both success and data
     * true. Any other status, a missing or false key, an unparsable body or a transport failure
     * gives the same export-failed Error.
     */
    fun postCertificateToCloud(
        url: String,
        licenseId: String,
        certificateBase64: String,
        completion: (Error?) -> Unit = { }
    ) {
        FreshApApiManager.getInstance()
            .postEncryptedCert(url, licenseId, certificateBase64, object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    Log.e(
                        "ExportCertCloud",
                        "Export certificate error " + e.message
                    )
                    completion(
                        Error(
                            androidResourcesProvider.getString(
                                R.string.lbl_export_certificate_failed
                            )
                        )
                    )
                }

                override fun onResponse(call: Call, response: Response) {
                    try {
                        if (response.code != 200) {
                            Log.e(
                                "FiscalizationFragment",
                                "Error post certificate to cloud " + response.code
                            )
                            completion(
                                Error(
                                    androidResourcesProvider.getString(
                                        R.string.lbl_export_certificate_failed
                                    )
                                )
                            )
                        } else {
                            // A null body becomes the text "null" through toString, which
                            // JSONObject rejects, so that case falls into the catch.
                            val jsonData = response.body?.string()
                            val reader = JSONObject(jsonData.toString())
                            // getBoolean throws when the key is missing or not boolean, so such a
                            // reply is treated as a failure.
                            val success = reader.getBoolean("success")
                            val data = reader.getBoolean("data")
                            if (data && success) {
                                completion(null)
                            } else {
                                completion(
                                    Error(
                                        androidResourcesProvider.getString(
                                            R.string.lbl_export_certificate_failed
                                        )
                                    )
                                )
                            }
                        }
                    } catch (e: Exception) {
                        Log.e(
                            "ExportCertCloud",
                            "Export certificate error " + e.message
                        )
                        completion(
                            Error(
                                androidResourcesProvider.getString(
                                    R.string.lbl_export_certificate_failed
                                )
                            )
                        )
                    } finally {
                        // Runs on every path, including after string() has already used up the
                        // body.
                        response.body?.close()
                    }
                }

            })
    }

    /**
     * Requests the certificate for the license id stored by the view and passes the response body
     * on unparsed.
     */
    private fun fetchCertificateFromCloud(completion: (String?, Error?) -> Unit = { _, _ -> }) {
        FreshApApiManager.getInstance().getUserCertificate(
            /* urlPath = */ "https://cloud.example/migration/ecr",
            /* licenseId = */ viewCro.getLicenseFromSp(),
            object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    Log.e(
                        "LoginFragment",
                        "onFailure to get certificate from old POS " + e.message
                    )
                    completion(
                        null,
                        Error(androidResourcesProvider.getString(R.string.error_import_cert_from_pos))
                    )
                }

                override fun onResponse(call: Call, response: Response) {
                    try {
                        if (response.code != 200) {
                            Log.e(
                                TAG,
                                "Error fetching pos certificate" + response.code
                            )
                            completion(
                                null,
                                Error(androidResourcesProvider.getString(R.string.error_import_cert_from_pos))
                            )
                        } else {
                            // string() reads the whole body into memory and can only be called
                            // once.
                            val responseString = response.body?.string()
                            // An absent or empty body counts as failure, so a successful callback
                            // always carries non-empty text.
                            if (!responseString.isNullOrEmpty()) {
                                completion(responseString, null)
                            } else {
                                completion(
                                    null,
                                    Error(androidResourcesProvider.getString(R.string.error_import_cert_from_pos))
                                )
                            }
                        }
                    } catch (e: Exception) {
                        // Covers failures while reading the body, which end in the same import
                        // error as a bad status.
                        Log.e(
                            TAG,
                            "error checking ecr availability " + e.message
                        )
                        completion(
                            null,
                            Error(androidResourcesProvider.getString(R.string.error_import_cert_from_pos))
                        )
                    } finally {
                        // Closes the body whichever branch ran, releasing the connection.
                        response.body?.close()
                    }
                }
            })


    }


}
