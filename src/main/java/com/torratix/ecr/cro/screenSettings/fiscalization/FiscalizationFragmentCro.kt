/*
 * Runs the fiscalization settings screen. It shows migration controls and animated hint arrows
 * depending on whether the ECR may be used. It imports a PKCS#12 certificate, either from a picked
 * file or from an encrypted copy fetched through the presenter, and it exports the stored
 * certificate to the cloud or to a chosen folder. Imports ask for a password, validate the bytes
 * off the main thread through the fiscalizer, store them through the fiscalization service, and
 * then save a display name and expiry date to shared preferences, which updateCertStatus reads
 * back. Exports start from the export dialog's fragment result, which carries the password and a
 * device-or-cloud flag through the folder picker into exportCertificate. Network and storage
 * callbacks can arrive off the main thread, so UI changes are posted through MainThreadExecutor or
 * runOnUiThread.
 */
package com.torratix.ecr.cro.screenSettings.fiscalization

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import android.util.Base64
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.app.ActivityCompat
import androidx.fragment.app.FragmentResultListener
import androidx.lifecycle.lifecycleScope
import androidx.vectordrawable.graphics.drawable.Animatable2Compat
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import com.torratix.ecr.AsyncSwitch
import com.torratix.ecr.MainActivity
import com.torratix.ecr.cro.MainActivityCro
import com.torratix.ecr.cro.R
import com.torratix.ecr.cro.api.FreshApApiManager
import com.torratix.ecr.cro.fiscalization.FiscalizerCro
import com.torratix.ecr.cro.fiscalization.ImportCertificateDisplayInfo
import com.torratix.ecr.cro.fiscalization.ImportCertificateResult
import com.torratix.ecr.cro.fiscalization.Pkcs12ImportMetadata
import com.torratix.ecr.cro.fiscalization.Pkcs12KeyStoreLoader
import com.torratix.ecr.cro.utils.FiscalizationSetupListener
import com.torratix.ecr.extensions.showWithFlags
import com.torratix.ecr.screenCashRegister.helper.hideKeyboard
import com.torratix.ecr.screenSettings.fiscalization.FiscalizationFragment
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecrmodel.MainThreadExecutor
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textview.MaterialTextView
import com.google.crypto.tink.config.TinkConfig
import com.google.crypto.tink.subtle.AesGcmJce
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import org.koin.android.ext.android.inject
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.security.GeneralSecurityException
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.cert.Certificate
import java.security.cert.X509Certificate
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/**
 * Serves as the view for FiscalizationPresenterCroImpl and as the receiver of the export dialog's
 * fragment result, which onViewCreated registers on the parent fragment manager.
 */
class FiscalizationFragmentCro: FiscalizationFragment(),
    FiscalizationViewCro,
    FragmentResultListener {

    /**
     * Assigned only inside createPresenter, so createPresenter must have run before any import or
     * export path touches this property; reading it earlier throws because it is lateinit.
     */
    lateinit var presenterCro: FiscalizationPresenterCroImpl

    /**
     * Resolved lazily by Koin on first access, not when the fragment is constructed.
     */
    internal val fiscalizationSetupListener by inject<FiscalizationSetupListener>()

    /**
     * Keeps a typed reference to the presenter so that getCertificateFromApi, encryptBouncy and
     * postCertificateToCloud can be called without casts.
     */
    override fun createPresenter(): FiscalizationPresenterCroImpl {
        presenterCro = FiscalizationPresenterCroImpl(this)
        return presenterCro
    }

    /**
     * This layout is placed into the ViewStub that onCreateView inflates.
     */
    override fun getViewStubLayoutResource() = R.layout.fragment_fiscalization

    /**
     * Returns an empty string when the fragment is detached, which makes context null, or when no
     * license id is stored. It performs the same lookup as getLicenseFromSp.
     */
    private fun getLicenseIdFromSharedPrefs(): String {
        val sharedPreferences: SharedPreferences? =
            context?.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE)
        return sharedPreferences?.getString("LICENSE_ID", "") ?: ""
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupOldPosImportButton()
        // The listener is bound to viewLifecycleOwner, so export results are delivered only while
        // this view exists, and the listener is dropped when the view is destroyed.
        parentFragmentManager.setFragmentResultListener("export_cloud_request", viewLifecycleOwner, this)
        val mainActivity = context as? MainActivity
        // The finish-migration panel and its button are shown only when the host is a MainActivity
        // that reports the ECR as not yet usable. Any other host keeps the panel hidden.
        if (mainActivity != null && !mainActivity.canUseEcr()) {
            requireView().findViewById<LinearLayout>(R.id.finishMigrationLayout)?.visibility = View.VISIBLE
            requireView().findViewById<MaterialButton>(R.id.finishMigration)?.setOnClickListener {
                finalizeMigration()
            }
        } else {
            requireView().findViewById<LinearLayout>(R.id.finishMigrationLayout)?.visibility = View.GONE
        }

        // Sets up the fiscalization hint arrow. It is hidden when the ECR is usable; otherwise it
        // loops its animation.
        context?.let { ctx ->
            val handler = Handler(Looper.getMainLooper())

            // create can return null, which is why every use of the animation below goes through a
            // safe call.
            val animation = AnimatedVectorDrawableCompat.create(ctx, R.drawable.ic_arrow_left_anim)
            val mainActivity = context as? MainActivity
            if (mainActivity != null && mainActivity.canUseEcr()) {
                requireView().findViewById<AppCompatImageView>(R.id.arrowImageViewFiscalization)?.visibility =
                    View.GONE
                animation?.stop()
            } else {
                requireView().findViewById<AppCompatImageView>(R.id.arrowImageViewFiscalization)?.visibility =
                    View.VISIBLE
                // Restart the arrow animation each time it ends
                animation?.registerAnimationCallback(object : Animatable2Compat.AnimationCallback() {
                    override fun onAnimationEnd(drawable: Drawable?) {
                        // Posting to the main looper defers the restart to a later message. This
                        // turns the one-shot vector animation into an endless loop for as long as
                        // it is displayed.
                        handler.post { animation?.start() }
                    }
                })
                requireView().findViewById<AppCompatImageView>(R.id.arrowImageViewFiscalization)
                    ?.setImageDrawable(animation)
                animation?.start()
            }
        }

        // Repeats the same arrow setup for the import hint, using a separate drawable instance so
        // that the two arrows animate independently.
        context?.let { ctx ->
            val handler = Handler(Looper.getMainLooper())

            val animation = AnimatedVectorDrawableCompat.create(ctx, R.drawable.ic_arrow_left_anim)
            val mainActivity = context as? MainActivity
            if (mainActivity != null && mainActivity.canUseEcr()) {
                requireView().findViewById<AppCompatImageView>(R.id.arrowImageViewImport)?.visibility = View.GONE
                animation?.stop()
            } else {
                requireView().findViewById<AppCompatImageView>(R.id.arrowImageViewImport)?.visibility = View.VISIBLE
                // Restart the arrow animation each time it ends
                animation?.registerAnimationCallback(object : Animatable2Compat.AnimationCallback() {
                    override fun onAnimationEnd(drawable: Drawable?) {
                        handler.post { animation?.start() }
                    }
                })
                requireView().findViewById<AppCompatImageView>(R.id.arrowImageViewImport)?.setImageDrawable(animation)
                animation?.start()
            }
        }

        requireView().findViewById<MaterialButton>(R.id.revertMigration)?.setOnClickListener {
            revertMigration()
        }
        // downloadCertificate is set before the dialog opens because onFragmentResult reads it
        // later to choose between the cloud upload (false) and the save-to-device path (true).
        requireView().findViewById<MaterialButton>(R.id.exportCertificateCloud)?.setOnClickListener {
            downloadCertificate = false
            activity?.let {
                openExportCloudDialog()
            }
        }

        requireView().findViewById<MaterialButton>(R.id.exportCertificateDevice)?.setOnClickListener {
            downloadCertificate = true
            activity?.let {
                openExportCloudDialog()
            }
        }

        (context as? MainActivityCro)?.showTrainingMode()
    }

    /**
     * The dialog's result comes back to onFragmentResult under the same request key that was
     * registered in onViewCreated.
     */
    private fun openExportCloudDialog() {
        newExportCertificateInstance("export_cloud_request").show(parentFragmentManager, "export_cloud_request")
    }

    /**
     * Stores the request key in the dialog's arguments, using the same key name.
     */
    private fun newExportCertificateInstance(requestCode: String): ExportCertCloudDialogFragment {
        val args = Bundle().apply {
            putString("export_cloud_request", requestCode)
        }
        return ExportCertCloudDialogFragment().apply {
            arguments = args
        }
    }

    /**
     * Sends the revert request with the stored license id. The OkHttp callbacks run on a
     * background thread, so the snacks are posted through MainThreadExecutor, and nothing is shown
     * if the fragment has detached by then.
     */
    private fun revertMigration() {
        val licenseId = getLicenseIdFromSharedPrefs()
        val freshManager = FreshApApiManager.getInstance()
        freshManager.revertMigration("https://api.example/migration/ecr", licenseId, object : okhttp3.Callback {
            override fun onFailure(call: okhttp3.Call, e: IOException) {
                Log.e("FiscalizationFragment", "Error fetching ecr migration availability${e.message}")
                context?.let { ctx ->
                    MainThreadExecutor().execute {
                        Snack.build(ctx)
                            .setText(
                                ctx.getString(
                                    R.string.msg_revert_migration_failed
                                )
                            )
                            .setBackgroundColor(Snack.COLOR_ERROR)
                            .show()
                    }
                }
            }

            override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
                try {
                    // A non-200 status only writes a log entry; no message is shown to the user on
                    // this branch.
                    if (response.code != 200) {
                        Log.e("FiscalizationFragment", "Error fetching ecr migration availability${response.code}")
                    } else {
                        val responseBody = response.body
                        // A missing body becomes the text "null", which JSONObject rejects. The
                        // resulting JSONException is caught below and only logged.
                        val jsonObject = JSONObject(responseBody?.string().toString())
                        val ecr = jsonObject.getString("ecr")
                        // toBoolean yields true only for the text "true", ignoring case. Any other
                        // value, such as "1", gives false.
                        val ecrBoolean = ecr.toBoolean()
                        Log.d("FiscalizationFragment", "ecr is available for use $ecr")
                        context?.let { ctx ->

                            MainThreadExecutor().execute {
                                Snack.build(ctx)
                                    .setText(
                                        ctx.getString(
                                            R.string.msg_reverte_migration_success
                                        )
                                    )
                                    .setBackgroundColor(Snack.COLOR_SUCCESS)
                                    .show()
                            }

                        }
                    }
                } catch (e: Exception) {
                    Log.e("FiscalizationFragment", "error checking ecr availability ${e.message}")
                } finally {
                    // Close the OkHttp response body
                    response.body?.close()
                }
            }
        })

    }

    /**
     * Sends the finalize request. A transport failure is only logged, while a non-200 response
     * shows an error snack.
     */
    private fun finalizeMigration() {
        val licenseId = getLicenseIdFromSharedPrefs()
        val freshManager = FreshApApiManager.getInstance()
        freshManager.finalizeMigration("https://api.example/migration/ecr", licenseId, object : okhttp3.Callback {
            override fun onFailure(call: okhttp3.Call, e: IOException) {
                Log.e("FiscalizationFragment", "Error finalizing migration${e.message}")
            }

            override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
                try {
                    if (response.code != 200) {
                        Log.e(
                            "FiscalizationFragment",
                            "Error finalizing migration with code ${response.code}"
                        )
                        context?.let { ctx ->
                            MainThreadExecutor().execute {
                                Snack.build(ctx)
                                    .setText(
                                        ctx.getString(
                                            R.string.msg_finalize_migration_faile
                                        )
                                    )
                                    .setBackgroundColor(Snack.COLOR_ERROR)
                                    .show()
                            }
                        }
                    } else {
                        val responseBody = response.body?.string()
                        // The response is expected to hold a "data" object with "state", "ecr" and
                        // "pos". If a field is missing or has the wrong type, getJSONObject or
                        // getBoolean throws, and the catch below logs the error.
                        val jsonObject = JSONObject(responseBody.toString()).getJSONObject("data")
                        val state = jsonObject.getString("state")
                        val ecr = jsonObject.getBoolean("ecr")
                        val pos = jsonObject.getBoolean("pos")
                        Log.d("FiscalizationFragment", "ecr is available for use $ecr")

                        context?.let { ctx ->
                                MainThreadExecutor().execute {
                                    Snack.build(ctx)
                                        .setText(
                                            ctx.getString(
                                                R.string.msg_finalize_migration_success
                                            )
                                        )
                                        .setBackgroundColor(Snack.COLOR_SUCCESS)
                                        .show()
                                    // The migration panel is hidden only when ecr is true and pos
                                    // is false. For example, ecr=true with pos=true keeps it
                                    // visible.
                                    if (ecr && !pos) {
                                        requireView().findViewById<LinearLayout>(R.id.finishMigrationLayout)?.visibility =
                                            View.GONE
                                    } else {
                                        requireView().findViewById<LinearLayout>(R.id.finishMigrationLayout)?.visibility =
                                            View.VISIBLE
                                    }
                                    val activity = activity as? MainActivity
                                    // Passes the new ecr flag to the activity, so later canUseEcr
                                    // checks, such as the arrow setup in onViewCreated, follow the
                                    // server's answer.
                                    activity?.setCanUseEcr(ecr)
                                }
                            }
                    }
                } catch (e: Exception) {
                    Log.e("FiscalizationFragment", "error checking ecr availability ${e.message}")
                } finally {
                    // Close the OkHttp response body
                    response.body?.close()
                }
            }
        })
    }

    /**
     * Opens a password dialog for importing the certificate held by the earlier POS. The encrypted
     * copy is fetched through the presenter, decrypted locally, and then passed to the same
     * validate-and-store flow used by file imports.
     */
    private fun setupOldPosImportButton() {
        requireView().findViewById<MaterialButton>(R.id.importCertificateFromOldPos)?.setOnClickListener {

            val dialogView = layoutInflater.inflate(R.layout.dialog_old_pos_certificate, null)
            val builder: AlertDialog.Builder = AlertDialog.Builder(context).setView(dialogView)
            val dialog = builder.create().showWithFlags(true)

            dialogView.findViewById<MaterialButton>(R.id.cancelCertPassButton).setOnClickListener {
                dialog.dismiss()
            }

            dialogView.findViewById<MaterialButton>(R.id.saveCertPassButton)?.setOnClickListener {
                dialogView.findViewById<TextInputEditText>(R.id.editCertPass).hideKeyboard()
                context?.let { ctx ->
                    val certPass =
                        dialogView.findViewById<TextInputEditText>(R.id.editCertPass).text.toString()
                    // An empty password shows an error straight away, without making any network
                    // call.
                    if (certPass.isNotEmpty()) {
                        showSavingProgressBar(dialogView)
                        presenterCro.getCertificateFromApi { encryptedCertificate, error ->
                            val certBytes = try {
                                // The payload is used only when the presenter reports no error and
                                // returns a non-null string. A GeneralSecurityException from
                                // decrypt, such as a failed GCM tag check, also leads to the
                                // generic error below.
                                if (error == null && encryptedCertificate != null) decrypt(encryptedCertificate) else null
                            } catch (e: GeneralSecurityException) {
                                null
                            }
                            if (certBytes != null) {
                                setCertificateFromOldPos(certBytes, certPass, dialogView, dialog)
                            } else {
                                hideSavingProgressBar(dialogView)
                                showCertDialogError(ctx.getString(R.string.error), dialog)
                            }
                        }
                    } else {
                        hideSavingProgressBar(dialogView)
                        val errorMsg = ctx.getString(R.string.error_cert_from_pos_empty)
                        showCertDialogError(errorMsg, dialog)
                    }
                }
            }
        }
    }

    /**
     * Derives an AES key with PBKDF2 and encrypts the bytes with AES-GCM, using no associated
     * data. The output is Base64 with Android's DEFAULT flags, which wrap lines. decrypt reverses
     * this using the same password, salt and parameters.
     */
    @Throws(GeneralSecurityException::class)
    fun encryptAndDecrypt(cert: ByteArray): String{

        // Registers Tink's primitives before AesGcmJce is used.
        TinkConfig.register()

        val password = "pass".toCharArray()
        val salt = "salt".toByteArray()

        val factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        // 10,000 PBKDF2 iterations with a 256-bit length give a 32-byte key, so AesGcmJce runs
        // AES-256.
        val spec = PBEKeySpec(password, salt, 10_000, 256) // 256 bits key size
        val tmp = factory.generateSecret(spec)

        val aesGcm = AesGcmJce(tmp.encoded)
        // AesGcmJce places a 12-byte IV before the ciphertext and a 16-byte tag after it. A
        // 1000-byte certificate therefore becomes 1028 bytes before Base64 encoding.
        val encryptedCertificate = aesGcm.encrypt(cert, null)
        val saltBase64 = Base64.encodeToString(salt, Base64.DEFAULT)
        return Base64.encodeToString(encryptedCertificate, Base64.DEFAULT)
    }

    /**
     * Rebuilds the same key that encryptAndDecrypt derives, then opens the AES-GCM payload. If any
     * byte of the payload has changed, the tag check fails and a GeneralSecurityException is
     * thrown, which setupOldPosImportButton turns into a generic error.
     */
    @Throws(GeneralSecurityException::class)
    fun decrypt( encryptedCertificateBase64: String): ByteArray{
        val salt = "salt".toByteArray()
        // Base64 DEFAULT decoding accepts the line breaks that DEFAULT encoding inserts.
        val encryptedCertificate = Base64.decode(encryptedCertificateBase64, Base64.DEFAULT)

        val password = "pass".toCharArray()

        val factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        val spec = PBEKeySpec(password, salt, 10_000, 256) // 256 bits key size
        val tmp = factory.generateSecret(spec)

        val aesGcm = AesGcmJce(tmp.encoded)
        return aesGcm.decrypt(encryptedCertificate, null)
    }


    /**
     * Validates and stores certificate bytes that were obtained from the old POS. It returns early
     * when the active fiscalizer is not a FiscalizerCro.
     */
    internal fun setCertificateFromOldPos(certBytes: ByteArray, certPass: String, dialogView: View, dialog: Dialog) {
        context?.let { ctx ->
            val fiscalizer = ecrModel.fiscalizationService.fiscalizer as? FiscalizerCro ?: return
            viewLifecycleOwner.lifecycleScope.launch {
                // Validation parses the PKCS#12 data on Dispatchers.Default. The result is then
                // handled back in the lifecycle scope, whose coroutines are cancelled when the
                // view is destroyed.
                val result = withContext(Dispatchers.Default) {
                    fiscalizer.validateImportCertificate(certBytes, certPass)
                }
                when (result) {
                    is ImportCertificateResult.Failure -> {
                        MainThreadExecutor().execute {
                            hideSavingProgressBar(dialogView)
                            Snack.build(ctx)
                                .setText(result.error.message ?: "")
                                .setBackgroundColor(Snack.COLOR_ERROR)
                                .setAboveDialogFooterElements()
                                .show()
                        }
                    }
                    is ImportCertificateResult.Success -> {
                        // The certificate is stored only after validation succeeds. The storage
                        // callback may run on any thread, which is why the dialog is dismissed
                        // through MainThreadExecutor.
                        ecrModel.fiscalizationService.storeCertificate(
                            certBytes,
                            certPass,
                            null,
                        ) { error ->
                            hideSavingProgressBar(dialogView)
                            if (error == null) {
                                // Preferences are written before updateCertStatus runs because the
                                // status text and the fiscalization switch lock both read the
                                // certificate name from preferences. SharedPreferences apply
                                // updates the in-memory values at once, so the read that follows
                                // sees them.
                                saveCertificateInfoToPrefs(result.info)
                                MainThreadExecutor().execute {
                                    dialog.dismiss()
                                    updateCertStatus()
                                }
                            } else {
                                showCertDialogError(ctx.getString(R.string.error), dialog)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Offers the same license-id lookup as the private helper through the view interface, so the
     * presenter can read it. It returns an empty string when the fragment is detached or no id is
     * stored.
     */
    override fun getLicenseFromSp(): String {
        val sharedPreferences: SharedPreferences? =
            context?.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE)
        return sharedPreferences?.getString("LICENSE_ID", "") ?: ""
    }

    /**
     * The snack is built on the dialog's window so that it appears above the dialog rather than
     * behind it. It is posted to the main thread because the callers are background callbacks.
     * Nothing is shown if the fragment has no activity.
     */
    override fun showCertDialogError(message: String, dialog: Dialog?) {
        MainThreadExecutor().execute {
            activity?.let {
                Snack.build(it, dialog?.window)
                    .setText(message)
                    .setAboveDialogFooterElements()
                    .setBackgroundColor(Snack.COLOR_ERROR)
                    .show()
            }
        }
    }

    /**
     * Syncs the training switch with the settings provider. A requested change is committed only
     * when updateSettings succeeds: resolve keeps the new state and reapplies the theme, and
     * reject returns the switch to its previous state.
     */
    override fun setupTestModeSwitch() {
        requireView().findViewById<AsyncSwitch>(R.id.trainingModeSwitch).isChecked = ecrModel.settingsProvider.getTrainingMode()

        requireView().findViewById<AsyncSwitch>(R.id.trainingModeSwitch)
            .onSwitchRequested = { state, resolve, reject ->
                val latestInsert = ecrModel.settingsProvider.findLastSettings()
                val userId = ecrModel.ecrPki.identityId.toString()
                ecrModel.settingsProvider.updateSettings(latestInsert, state, null as String?, userId) { _, error ->
                    if (error == null) {
                        resolve()
                        (activity as? MainActivityCro)?.setCustomTheme()
                    } else {
                        reject()
                    }
                }
        }

        // Returning true for ACTION_MOVE consumes drag gestures, so the switch reacts to taps but
        // cannot be slid.
        requireView().findViewById<AsyncSwitch>(R.id.trainingModeSwitch).setOnTouchListener { _: View?, event: MotionEvent ->
            return@setOnTouchListener event.actionMasked == MotionEvent.ACTION_MOVE
        }
    }


    /**
     * Acts only when the latest settings row has training mode switched on. After a successful
     * update, the theme is reapplied and the activity is recreated so the whole UI leaves training
     * mode.
     */
    internal fun turnOffTrainingMode() {
        val latestInsert = ecrModel.settingsProvider.findLastSettings()
        val userId = ecrModel.ecrPki.identityId.toString()
        if (latestInsert?.trainingMode == true) {
            ecrModel.settingsProvider.updateSettings(
                latestInsert,
                false,
                null as String?,
                userId
            ) { _, error ->
                if (error == null) activity?.let {
                    (it as? MainActivityCro)?.setCustomTheme()
                    (it as? MainActivityCro)?.recreate()
                }
            }
        }
    }


    /**
     * The MIME filter limits the system picker to PKCS#12 files. The chosen document arrives
     * through the fragment's activity result, keyed by READ_REQUEST_CODE.
     */
    override fun openDocument() {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            type = "application/x-pkcs12"
        }
        startActivityForResult(intent, READ_REQUEST_CODE)
    }

    /**
     * Ignores the switch it is given and passes this fragment's own training switch to the base
     * class, after setting its checked state from the settings provider.
     */
    override fun prepareTrainingMode(asyncSwitch: AsyncSwitch?) {
        requireView().findViewById<AsyncSwitch>(R.id.trainingModeSwitch).isChecked = ecrModel.settingsProvider.getTrainingMode()
        super.prepareTrainingMode(requireView().findViewById<AsyncSwitch>(R.id.trainingModeSwitch))
    }


    /**
     * Resyncs the training switch only when a certificate is stored and the fiscalization switch
     * is on.
     */
    override fun toggleTestMode() {
        if (ecrModel.fiscalizationService.hasCertificate()) {
            if (requireView().findViewById<AsyncSwitch>(R.id.fiscalizationOnSwitch)?.isChecked == true) {
                requireView().findViewById<AsyncSwitch>(R.id.trainingModeSwitch)?.isChecked = ecrModel.settingsProvider.getTrainingMode()
            }
        }
    }

    /**
     * First enables the switch and mirrors fiscalisationOn, where null counts as off. It then
     * locks the switch once a certificate is stored and its name is saved in preferences, so a
     * blank name leaves the switch editable.
     */
    override fun toggleFiscalization() {
        requireView().findViewById<AsyncSwitch>(R.id.fiscalizationOnSwitch)?.isEnabled = true
        Log.d("FiscalizationFragment", "toggleFiscalization ${ecrModel.configService.config.fiscalization.fiscalisationOn}")
        requireView().findViewById<AsyncSwitch>(R.id.fiscalizationOnSwitch)?.isChecked = ecrModel.configService.config.fiscalization.fiscalisationOn ?: false
        requireView().findViewById<MaterialTextView>(R.id.fiscalizationOnLabel)?.isEnabled = ecrModel.configService.config.fiscalization.fiscalisationOn == true
        if (ecrModel.fiscalizationService.hasCertificate() && !getCertificateName().isNullOrEmpty()) {
            requireView().findViewById<AsyncSwitch>(R.id.fiscalizationOnSwitch)?.isEnabled = false
        }
    }

    /**
     * Reads the whole picked file into memory, and `use` closes the stream before the password
     * dialog is shown. A null uri or a detached fragment does nothing. The try covers only reading
     * and dialog setup, not the later click handler.
     */
    override fun setCertificate(uri: Uri?) {
        context?.let { ctx ->
            uri?.let {
                try {
                    val inputStream: InputStream? = ctx.contentResolver?.openInputStream(uri)
                    inputStream?.use {
                        val byteArray = it.readBytes()
                        val dialogView = layoutInflater.inflate(R.layout.dialog_cert_pass, null)
                        val builder: AlertDialog.Builder = AlertDialog.Builder(ctx).setView(dialogView)
                        val dialog = builder.create().showWithFlags(true)
                        dialogView.findViewById<MaterialButton>(R.id.cancelCertPassButton).setOnClickListener {
                            dialog.dismiss()
                        }

                        dialogView.findViewById<MaterialButton>(R.id.saveCertPassButton)?.setOnClickListener {
                            dialogView.findViewById<TextInputEditText>(R.id.editCertPass).hideKeyboard()
                            showSavingProgressBar(dialogView)
                            val certPass = dialogView.findViewById<TextInputEditText>(R.id.editCertPass).text.toString()
                            // The fiscalizer is checked before launching the coroutine, so an
                            // unsupported fiscalizer shows an error on the dialog instead of
                            // starting validation.
                            val fiscalizer = ecrModel.fiscalizationService.fiscalizer as? FiscalizerCro
                            if (fiscalizer == null) {
                                hideSavingProgressBar(dialogView)
                                Snack.build(ctx, dialog.window)
                                    .setText(ctx.getString(R.string.error))
                                    .setBackgroundColor(Snack.COLOR_ERROR)
                                    .setAboveDialogFooterElements()
                                    .show()
                                return@setOnClickListener
                            }
                            viewLifecycleOwner.lifecycleScope.launch {
                                val result = withContext(Dispatchers.Default) {
                                    fiscalizer.validateImportCertificate(byteArray, certPass)
                                }
                                when (result) {
                                    is ImportCertificateResult.Failure -> {
                                        MainThreadExecutor().execute {
                                            hideSavingProgressBar(dialogView)
                                            Snack.build(ctx, dialog.window)
                                                .setText(result.error.message ?: "")
                                                .setBackgroundColor(Snack.COLOR_ERROR)
                                                .setAboveDialogFooterElements()
                                                .show()
                                        }
                                    }
                                    is ImportCertificateResult.Success -> {
                                        // Stores the same bytes that passed validation, together
                                        // with the password the user entered. The preferences, the
                                        // dismissal and the status refresh then follow the same
                                        // order as in setCertificateFromOldPos.
                                        ecrModel.fiscalizationService.storeCertificate(
                                            byteArray,
                                            certPass,
                                            null,
                                        ) { error ->
                                            hideSavingProgressBar(dialogView)
                                            if (error == null) {
                                                saveCertificateInfoToPrefs(result.info)
                                                MainThreadExecutor().execute {
                                                    dialog.dismiss()
                                                    updateCertStatus()
                                                }
                                            } else {
                                                showCertDialogError(ctx.getString(R.string.error), dialog)
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (e: java.io.FileNotFoundException) {
                    Snack.build(ctx)
                        .setText(ctx.getString(R.string.msg_file_not_found))
                        .setBackgroundColor(Snack.COLOR_ERROR)
                        .setDuration(5000)
                        .setTextCentered()
                        .show()
                } catch (e: Exception) {
                    Snack.build(ctx)
                        .setText(ctx.getString(R.string.msg_file_error))
                        .setBackgroundColor(Snack.COLOR_ERROR)
                        .setDuration(5000)
                        .setTextCentered()
                        .show()
                }
            }
        }
    }

    /**
     * The display name falls back from the subject CN to the subject O and then to the alias. For
     * example, a certificate with no CN but with O set is shown under its O value. The expiry is
     * stored as formatted text, not as milliseconds.
     */
    internal fun saveCertificateInfoToPrefs(info: ImportCertificateDisplayInfo) {
        val sharedPreferences: SharedPreferences? =
            context?.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE)
        // A detached fragment has no preferences, so nothing is saved in that case.
        val editor = sharedPreferences?.edit() ?: return

        val nameToShow = info.subjectCN ?: info.subjectO ?: info.alias

        editor
            .putString(CERTIFICATE_NAME, nameToShow)
            .putString(CERTIFICATE_VALID_TO, formatDateForPrefs(info.validToMillis))
            .apply()
    }

    /**
     * Formats epoch milliseconds as a two-digit day, a two-digit month and a four-digit year, in
     * the device's default time zone and locale.
     */
    private fun formatDateForPrefs(ms: Long): String =
        java.text.SimpleDateFormat("dd.MM.yyyy", java.util.Locale.getDefault())
            .apply { timeZone = java.util.TimeZone.getDefault() }
            .format(java.util.Date(ms))

    /**
     * Runs after the framework has restored saved view state, so the switch and label values taken
     * from the model replace whatever checked state was restored.
     */
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        requireView().findViewById<AsyncSwitch>(R.id.fiscalizationOnSwitch)?.isChecked = ecrModel.configService.config.fiscalization.fiscalisationOn ?: false
        requireView().findViewById<MaterialTextView>(R.id.fiscalizationOnLabel)?.isEnabled = ecrModel.configService.config.fiscalization.fiscalisationOn == true
        requireView().findViewById<AsyncSwitch>(R.id.trainingModeSwitch).isChecked = ecrModel.settingsProvider.getTrainingMode()
    }

    /**
     * Shows every progress element in the dialog on the UI thread, because callers include network
     * and storage callbacks. Nothing happens if the fragment has no activity.
     */
    private fun showSavingProgressBar(dialogView: View) {
        activity?.runOnUiThread {
            dialogView.findViewById<View>(R.id.progressBarDialog)?.visibility = View.VISIBLE
            dialogView.findViewById<LinearLayout>(R.id.progressSaving)?.visibility =
                View.VISIBLE
            dialogView.findViewById<AppCompatTextView>(R.id.progressBarSavingText)?.visibility =
                View.VISIBLE
            dialogView.findViewById<ProgressBar>(R.id.progressBarSaving)?.visibility =
                View.VISIBLE
        }
    }

    /**
     * Mirrors showSavingProgressBar. It is safe to call when the bar is not visible.
     */
    internal fun hideSavingProgressBar(dialogView: View) {
        activity?.runOnUiThread {
            dialogView.findViewById<View>(R.id.progressBarDialog)?.visibility = View.GONE
            dialogView.findViewById<LinearLayout>(R.id.progressSaving)?.visibility =
                View.GONE
            dialogView.findViewById<AppCompatTextView>(R.id.progressBarSavingText)?.visibility =
                View.GONE
            dialogView.findViewById<ProgressBar>(R.id.progressBarSaving)?.visibility =
                View.GONE
        }
    }

    /**
     * Calls toggleFiscalization first so the switch lock is up to date. The certificate counts as
     * imported only when the service holds one and a non-empty name is saved in preferences;
     * otherwise the not-imported text, hint and disabled label are shown.
     */
    override fun updateCertStatus() {
        toggleFiscalization()
        if (ecrModel.fiscalizationService.hasCertificate() && !getCertificateName().isNullOrEmpty()) {
            requireView().findViewById<MaterialTextView>(R.id.certStatus)?.text = buildCertStatusText()
            context?.let { ctx -> requireView().findViewById<MaterialTextView>(R.id.certStatus)?.setTextColor(ctx.getColor(R.color.colorText)) }
            requireView().findViewById<MaterialTextView>(R.id.certHint)?.text = ""
            requireView().findViewById<MaterialTextView>(R.id.certHint)?.visibility = View.GONE
            requireView().findViewById<MaterialTextView>(R.id.fiscalizationOnLabel)?.isEnabled = true
        } else {
            requireView().findViewById<MaterialTextView>(R.id.certStatus)?.text = getString(R.string.fiscalization_certificate_not_imported)
            context?.let { ctx -> requireView().findViewById<MaterialTextView>(R.id.certStatus)?.setTextColor(ctx.getColor(R.color.colorAlertDimmed)) }
            requireView().findViewById<MaterialTextView>(R.id.certHint)?.visibility = View.VISIBLE
            requireView().findViewById<MaterialTextView>(R.id.certHint)?.text = getString(R.string.fiscalization_certificate_not_imported_hint)
            requireView().findViewById<MaterialTextView>(R.id.fiscalizationOnLabel)?.isEnabled = false
        }
    }

    /**
     * Joins the non-empty parts with a bullet. With only a name saved, the result is the status
     * label, a bullet, then the name. With neither name nor validity, it is the status label
     * alone.
     */
    private fun buildCertStatusText(): CharSequence {
        val statusLabel = getString(R.string.fiscalization_certificate_imported)
        val name = getCertificateName()?.trim().orEmpty()
        val validity = getCertificateValidity()?.trim().orEmpty()

        val parts = buildList {
            add(statusLabel)
            if (name.isNotEmpty()) add(name)
            if (validity.isNotEmpty()) add(getString(R.string.fiscalization_certificate_exp_prefix) + " " + validity)
        }

        return parts.joinToString("  •  ")
    }

    /**
     * Defaults to an empty string, so null means only that the fragment is detached.
     */
    private fun getCertificateName(): String? {
        val sharedPreferences: SharedPreferences? =
            context?.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE)
        return sharedPreferences?.getString(CERTIFICATE_NAME, "")
    }

    /**
     * Returns the expiry text written by saveCertificateInfoToPrefs. It defaults to an empty
     * string and is null only when the fragment is detached.
     */
    private fun getCertificateValidity(): String? {
        val sharedPreferences: SharedPreferences? =
            context?.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE)
        return sharedPreferences?.getString(CERTIFICATE_VALID_TO, "")
    }

    private fun getKeystore(certBytes: ByteArray, pass: CharArray): KeyStore {
        return Pkcs12KeyStoreLoader.loadPkcs12(certBytes, pass)
    }

    /**
     * Walks the aliases and stops at the first one whose certificate is non-null. Aliases whose
     * lookup throws KeyStoreException are skipped, and the result is null when no alias yields a
     * certificate.
     */
    private fun getCertificate(certBytes: ByteArray, pass: CharArray): X509Certificate? {
        val ks = getKeystore(certBytes, pass)
        val aliases = ks.aliases()
        var cert: X509Certificate? = null
        while (cert == null && aliases.hasMoreElements()) {
            val pureAlias = aliases.nextElement()
            try {
                cert = ks.getCertificate(pureAlias) as X509Certificate?
            } catch (_: KeyStoreException) {
                continue
            }
        }
        return cert
    }

    /**
     * ACTION_OPEN_DOCUMENT_TREE and EXTRA_INITIAL_URI hold the same strings as the platform's
     * Intent and DocumentsContract constants. Together, EXTERNAL_STORAGE_DOCUMENT and
     * DOCUMENT_ID_DOWNLOAD form the document URI of the primary Download folder.
     */
    companion object {
        const val ACTION_OPEN_DOCUMENT_TREE = "android.intent.action.OPEN_DOCUMENT_TREE"
        const val CERTIFICATE_NAME = "CERTIFICATE_NAME"
        const val CERTIFICATE_VALID_TO = "CERTIFICATE_VALID_TO"
        const val DOCUMENT_ID_DOWNLOAD = "primary:Download"
        const val EXTERNAL_STORAGE_DOCUMENT = "com.android.externalstorage.documents"
        const val EXTRA_INITIAL_URI = "android.provider.extra.INITIAL_URI"
        /**
         * Request code matched in onRequestPermissionsResult.
         */
        const val REQUEST_EXTERNAL_STORAGE_EXPORT = 1
        const val SHARED_PREFERENCES = "SHARED_PREFERENCES"
    }

    /**
     * Saves the picked file's name without its extension as the certificate name.
     */
    private fun setCertificateNameToSharedPrefs(uri: Uri) {
        // Get the certificate name from the URI and save to shared preferences
        // get file name from uri include extension
        val resolver = context?.contentResolver
        val certificateName = if (resolver != null) {
            val fileName = queryName(resolver, uri)
            // Only the last extension is dropped: "a.b.p12" becomes "a.b". When the provider gives
            // no display name, the last path segment is used instead.
            fileName?.substringBeforeLast(".") ?: uri.path?.substringAfterLast("/")?.substringBeforeLast(".")
        } else {
            uri.path?.substringAfterLast("/")?.substringBeforeLast(".")
        }

        val sharedPreferences: SharedPreferences? =
            context?.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE)
        val editor = sharedPreferences?.edit()

        editor?.putString(CERTIFICATE_NAME, certificateName)
        editor?.apply()
    }

    /**
     * Reads DISPLAY_NAME from the first row of the provider's cursor. It returns null when the
     * query returns no cursor, and it closes the cursor before returning.
     */
    private fun queryName(resolver: ContentResolver, uri: Uri): String? {
        val returnCursor: Cursor? = resolver.query(uri, null, null, null, null)
        val nameIndex: Int? = returnCursor?.getColumnIndex(OpenableColumns.DISPLAY_NAME)
        returnCursor?.moveToFirst()
        val name = nameIndex?.let { returnCursor?.getString(it) }
        returnCursor?.close()
        return name
    }

    /**
     * Builds a password-protected PKCS#12 copy of the stored certificate, then either uploads its
     * encrypted form to the cloud or reports where it was saved on the device.
     */
    private fun exportCertificate(exportCertPass: String, uri: Uri?, saveToDevice: Boolean) {
        // remove until second : from uri
        val path = uri?.path?.removeRange(0, uri.path?.indexOf(":")?.plus(1) ?: 0)?.toString()

        // getCertificateBytes always writes the .p12 file to disk before returning its bytes, so
        // the cloud path also leaves a copy in the target folder.
        val byteArray = getCertificateBytes(exportCertPass, path)
        byteArray?.also { bytes ->
            val encryptedStr = presenterCro.encryptBouncy(bytes, exportCertPass)
            if(encryptedStr != null) {
                if(!saveToDevice) {
                    val licenseId = getLicenseIdFromSharedPrefs()
                    // Runs on the thread of the fragment-result or activity-result callback. The
                    // upload callback posts its snacks to the main thread and skips them if the
                    // fragment has detached.
                    presenterCro.postCertificateToCloud(com.torratix.ecr.Application.serverUrl("https://api.example/migration/ecr"), licenseId, encryptedStr) { error ->
                        if (error != null) {
                            MainThreadExecutor().execute {
                                context?.let { context ->
                                    showErrorSnack(error.message ?: context.getString(R.string.lbl_export_certificate_failed))
                                }
                            }
                        } else {
                            MainThreadExecutor().execute {
                                context?.let { context ->
                                    Snack.build(context)
                                        .setText(context.getString(R.string.lbl_export_certificate_success))
                                        .setBackgroundColor(Snack.COLOR_SUCCESS)
                                        .setDuration(3500)
                                        .setTextCentered()
                                        .show()
                                }
                            }
                        }
                    }
                } else {
                    if (uri?.path != null) {
                        // Recomputes the same relative path as above so that the success dialog
                        // shows the absolute directory the file was written to.
                        val path = uri.path!!.removeRange(0, uri.path!!.indexOf(":") + 1).toString()
                        val fullPath = getFilePath(path, "cert")
                        val file = File(fullPath)
                        val absolutePath = file.absolutePath

                        MainThreadExecutor().execute {
                            context?.let { ctx ->
                                val builder = AlertDialog.Builder(ctx, R.style.ECRAlertDialogs)
                                builder.setTitle(ctx.getString(R.string.lbl_export_certificate_success))
                                builder.setMessage(ctx.getString(R.string.msg_export_certificate_success, absolutePath))
                                builder.setPositiveButton(android.R.string.ok) { dialog, _ ->
                                    dialog.dismiss()
                                }
                                builder.show()
                            }
                        }
                    }
                }
            } else {
                val ctx = context
                ctx?.let {
                    val errorMsg = ctx.getString(R.string.certificate_encrypt_error)
                    Snack.build(ctx)
                        .setText(errorMsg)
                        .setBackgroundColor(Snack.COLOR_ERROR)
                        .setDuration(3500)
                        .setTextCentered()
                        .show()
                }
            }
        }
    }

    /**
     * On API 30 and above, the all-files-access state is checked instead of grantResults. Below
     * that, every requested permission must be granted. In either case the export dialog is
     * reopened, so the user enters the password again.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (Environment.isExternalStorageManager()) {
                if (requestCode == REQUEST_EXTERNAL_STORAGE_EXPORT) {
                    openExportCloudDialog()
                }
            }
        } else {
            if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
                if (requestCode == REQUEST_EXTERNAL_STORAGE_EXPORT) {
                    openExportCloudDialog()
                }
            }
        }
    }

    /**
     * Creates a fresh PKCS#12 keystore that holds the stored certificate and private key under the
     * private-key alias, protected by the export password. It writes this keystore to
     * "<dir>/<name>.p12" and reads the file back. It returns null when nothing is stored or when
     * one of the listed exceptions is thrown.
     */
    private fun getCertificateBytes(exportCertPass: String, path: String?): ByteArray? {
        try {
            val certificateBytes = ecrModel.fiscalizationService.getCertificate()
            val certificatePass = ecrModel.fiscalizationService.getCertificatePassword()
            if (certificateBytes != null && certificatePass != null) {
                val cert = getCertificate(certificateBytes, certificatePass.toCharArray())
                val fullPath = getFilePath(path, "cert")
                val file = File(fullPath)
                val absolutePath = file.absolutePath

                // The original keystore is opened with the stored password, so that the
                // certificate chain and the display metadata can be read from it.
                val oldKeystore = getKeystore(certificateBytes, certificatePass.toCharArray())

                val pureAlias = ecrModel.fiscalizationService.fiscalizer?.getPrivateKeyAlias(certificateBytes, certificatePass.toCharArray())

                // create a new Keystore
                val ks = KeyStore.getInstance("PKCS12", Pkcs12KeyStoreLoader.bouncyCastleProvider())

                // load(null, null) initialises an empty keystore, which must be done before
                // entries can be added.
                ks.load(null, null) // new Keystore must be empty

                // add the certificate to the new Keystore
                val certificateOfPrivateKey = cert as Certificate?
                ks.setCertificateEntry(pureAlias, certificateOfPrivateKey)

                // add the keypair to the new Keystore
                val chain = oldKeystore.getCertificateChain(pureAlias)


                val privateKey: Key? = ecrModel.fiscalizationService.fiscalizer?.getPrivateKey(
                    certificateBytes,
                    certificatePass.toCharArray()
                )

                // The key entry uses the export password, and store uses the same password below.
                // Whoever imports the file therefore needs only that one password.
                ks.setKeyEntry(pureAlias, privateKey, exportCertPass.toCharArray(), chain)

                val dir = File(absolutePath)
                if (dir.exists() == false) {
                    dir.mkdirs()
                }

                // The file is named after the subject CN, or after the alias when there is no CN.
                val certInfo = Pkcs12ImportMetadata.fromLoadedKeystore(oldKeystore, certificatePass.toCharArray())
                val nameToShow = certInfo.subjectCN ?: certInfo.alias

                val fOut = FileOutputStream("$absolutePath/$nameToShow.p12")
                ks.store(fOut, exportCertPass.toCharArray())

                // The stream is flushed and closed before the file is read back, so the bytes that
                // are returned are complete.
                fOut.flush()
                fOut.close()

                if (dir.exists()) {
                    val outputFile = File(absolutePath, "${nameToShow}.p12")
                    return readFileToBytes(outputFile)
                }
            }
        } catch(e: java.io.FileNotFoundException) {
            e.printStackTrace()
        } catch(e: java.io.IOException) {
            e.printStackTrace()
        } catch(e: java.security.cert.CertificateException) {
            e.printStackTrace()
        } catch(e: java.security.NoSuchAlgorithmException) {
            e.printStackTrace()
        } catch(e: java.security.KeyStoreException) {
            e.printStackTrace()
        } catch (e: java.security.NoSuchProviderException) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * Resolves a relative folder under external storage and appends fileName. For example,
     * "Download/Certs" with "cert" becomes "<external storage root>/Download/Certs/cert". A null
     * path falls back to the public Downloads directory.
     */
    private fun getFilePath(path: String?, fileName: String): String {
        if(path != null) {
            val dir = File(Environment.getExternalStoragePublicDirectory(path).toString(), fileName)
            return dir.absolutePath
        } else {
            val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString(), fileName)
            return dir.absolutePath
        }
    }

    /**
     * Allocates a buffer the size of the file and fills it with the stream's read call. It returns
     * null when the file cannot be opened, and the stream is closed in every case.
     */
    private fun readFileToBytes(file: File): ByteArray? {
        var fin: FileInputStream? = null
        var fileContent: ByteArray? = null
        try {
            fin = FileInputStream(file)
            fileContent = ByteArray(file.length().toInt())
            fin.read(fileContent)
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            if (fin != null) {
                try {
                    fin.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }
        return fileContent
    }

    /**
     * Registered in onCreateView. It delivers the chosen folder to handleSelectedFolder.
     */
    private lateinit var openDocumentTreeLauncher: ActivityResultLauncher<Intent>
    /**
     * When true, the certificate is saved to the device; when false, it is uploaded to the cloud.
     * It is set by the two export buttons.
     */
    private var downloadCertificate = false
    /**
     * Keeps the password entered in the export dialog across the round trip through the folder
     * picker, until handleSelectedFolder uses it.
     */
    private var downloadCertificatePassword: String = ""
    /**
     * These permissions are requested only below API 30.
     */
    private val PERMISSIONS_STORAGE = arrayOf(
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        )

    /**
     * On API 30 and above, it opens the folder picker directly and never calls completion. Below
     * that, it calls completion(true) only when both permissions are already granted; otherwise it
     * requests them, and the answer arrives in onRequestPermissionsResult.
     */
    private fun ensureStoragePermissions(activity: Activity,
                                         completion: (Boolean) -> Unit = {}) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            openDocumentTree()
        } else {
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE_EXPORT)
            } else {
                completion(true)
            }
        }
    }

    /**
     * Inflates a wrapper layout and replaces its ViewStub with getViewStubLayoutResource before
     * the base class's afterViewStubInflated hook runs. The launcher is registered here while the
     * fragment is still in its created state, which registerForActivityResult requires.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val rootView = inflater.inflate(R.layout.fragment_viewstub, container, false)
        rootView.findViewById<ViewStub>(R.id.fragmentViewStub).apply {
            layoutResource = getViewStubLayoutResource()
            inflate()
        }
        afterViewStubInflated(rootView)
        openDocumentTreeLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                result.data?.data?.also { uri ->
                    // Take persistable permission
                    val flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    // A persistable grant keeps read and write access to the chosen folder after
                    // the picker's temporary grant ends.
                    requireContext().contentResolver.takePersistableUriPermission(uri, flags)
                    handleSelectedFolder(uri)

                }
            }
        }
        return rootView
    }

    /**
     * Opens the folder picker without an initial location, using the same launcher, so the result
     * still reaches handleSelectedFolder.
     */
    private fun openDocumentTree() {
        val intent = Intent(ACTION_OPEN_DOCUMENT_TREE).apply {
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        }
        openDocumentTreeLauncher.launch(intent)

    }

    /**
     * Handles the password returned by the export dialog. A null password ends the flow. The
     * password is stored before any picker opens, because the picker result arrives later in a
     * separate callback.
     */
    override fun onFragmentResult(requestKey: String, result: Bundle) {

        when (requestKey) {
            "export_cloud_request" -> {
                val password = ExportCertCloudDialogFragment.getEnteredPassword(result)
                password?.let {
                    downloadCertificatePassword = it
                    // Device export asks for a folder that starts at Downloads once storage access
                    // is confirmed. The exact route depends on the API level, as described in
                    // ensureStoragePermissions.
                    if (downloadCertificate) {
                        val activity = requireActivity()
                        ensureStoragePermissions(
                            activity, completion = { granted ->
                                if (granted) {
                                    val downloadIntent =
                                        Intent(ACTION_OPEN_DOCUMENT_TREE)

                                    // Set the initial URI to Downloads
                                    downloadIntent.putExtra(
                                        EXTRA_INITIAL_URI,
                                        DocumentsContract.buildDocumentUri(
                                            EXTERNAL_STORAGE_DOCUMENT,
                                            DOCUMENT_ID_DOWNLOAD
                                        )
                                    )
                                    openDocumentTreeLauncher.launch(downloadIntent)
                                }
                            }
                        )

                    } else {
                        // Cloud export with all-files access, or below API 30, writes the
                        // temporary file to Downloads directly. Otherwise a folder is picked
                        // first, and handleSelectedFolder then uploads with downloadCertificate
                        // still false.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            if (Environment.isExternalStorageManager()) {
                                exportCertificate(password, null, false)
                            } else {
                                val intent =
                                    Intent(ACTION_OPEN_DOCUMENT_TREE)
                                // Set the initial URI to Downloads
                                intent.putExtra(
                                    EXTRA_INITIAL_URI,
                                    DocumentsContract.buildDocumentUri(
                                        EXTERNAL_STORAGE_DOCUMENT,
                                        DOCUMENT_ID_DOWNLOAD
                                    )
                                )
                                openDocumentTreeLauncher.launch(intent)
                            }
                        } else {
                            exportCertificate(password, null, false)
                        }
                    }
                }
            }
        }
    }

    /**
     * Combines the picked folder with the password and mode stored by onFragmentResult.
     */
    private fun handleSelectedFolder(folderUri: Uri) {
        exportCertificate(downloadCertificatePassword, folderUri, downloadCertificate)
    }

    /**
     * Loads a PKCS#12 stream with the given password and extracts display metadata from it. `use`
     * closes the stream even when loading throws.
     */
    @Throws(KeyStoreException::class, NoSuchAlgorithmException::class)
    fun parsePfxCertificateInfo(pfxInput: InputStream, password: CharArray): ImportCertificateDisplayInfo {
        pfxInput.use { input ->
            val keyStore = Pkcs12KeyStoreLoader.loadPkcs12(input, password)
            return Pkcs12ImportMetadata.fromLoadedKeystore(keyStore, password)
        }
    }
}
