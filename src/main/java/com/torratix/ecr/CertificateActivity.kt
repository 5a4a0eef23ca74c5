/*
 * Imports a certificate file that arrives as the intent's URI. Once storage access is settled,
 * which is skipped from Android 13 on, the file is read into memory and a dialog opens. When
 * active users exist, the dialog asks for a password, validates the certificate, stores it and
 * switches fiscalization on. With no active users it stores nothing and simply continues. Both
 * paths end in startApplication, which opens the wizard or the splash screen and then closes this
 * activity; a granted permission result re-enters the same dialog flow.
 */
package com.torratix.ecr

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import com.torratix.ecr.extensions.showWithFlags
import com.torratix.ecr.screenCashRegister.helper.hideKeyboard
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecrmodel.Model
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.android.material.textview.MaterialTextView

/**
 * startSplashActivity and startWizard are open, so subclasses can change where the flow continues.
 */
open class CertificateActivity : BaseActivity() {


    companion object {
        const val TAG = "CertificateActivity"
        /**
         * This request code lets onRequestPermissionsResult recognise the storage request made by
         * ensureStoragePermissions.
         */
        const val REQUEST_EXTERNAL_STORAGE = 1
    }

    lateinit var ecrModel: Model
    /**
     * Kept so onDestroy can dismiss it and so snack messages can be placed over its window.
     */
    var certificateDialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The cast assumes the application object is this package's Application class; any other
        // type throws here.
        ecrModel = (applicationContext as Application).ecrModel

        intent.data?.let {
            Log.d(TAG, "importing uri cert activity:" + intent.data)
        }

        // When a permission prompt is needed the callback is not invoked here, and
        // onRequestPermissionsResult continues the flow instead.
        ensureStoragePermissions(this) { state ->
            if(state){
                openCertificateDialog(intent.data)
            }else{
                finish()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Dismissing here keeps an open dialog from outliving its activity's window.
        if(certificateDialog != null && certificateDialog?.isShowing == true){
            certificateDialog?.dismiss()
        }
    }

    /**
     * Users present means password entry with save wording; no users hides the password field and
     * uses import wording.
     */
    private fun setupView(view: View, ctx: Context, userOnboarded: Boolean){

        if (userOnboarded){
            view.findViewById<TextInputLayout>(R.id.editCertPassInputLayout).visibility = View.VISIBLE
            view.findViewById<MaterialTextView>(R.id.titleTextView).text = ctx.getString(R.string.fiscalization_certificate_password_title)
            view.findViewById<MaterialButton>(R.id.saveCertPassButton).text = ctx.getString(R.string.button_save)
        }else{
            view.findViewById<TextInputLayout>(R.id.editCertPassInputLayout).visibility = View.GONE
            view.findViewById<MaterialTextView>(R.id.titleTextView).text = ctx.getString(R.string.import_certificated_title)
            view.findViewById<MaterialButton>(R.id.saveCertPassButton).text = ctx.getString(R.string.import_certificated_button)
        }
    }

    /**
     * Nothing happens when the URI is null or its stream cannot be opened, so no dialog appears in
     * those cases.
     */
    private fun openCertificateDialog(file: Uri?) {
        applicationContext?.let { ctx ->
            val config = ecrModel.configService.config
            file?.let {
                try {
                    // An open failure is logged and turned into null, so the use block below is
                    // skipped.
                    ctx.contentResolver?.openInputStream(file)
                } catch (e: Exception) {
                    Log.e(TAG, "could not open certificate uri", e)
                    null
                }?.use { input ->

                    val certBytes = input.readBytes()

                    val view = layoutInflater.inflate(R.layout.dialog_cert_pass, null)
                    val builder = AlertDialog.Builder( this@CertificateActivity).setView(view)
                    certificateDialog = builder.create().showWithFlags()

                    view.findViewById<MaterialButton>(R.id.cancelCertPassButton).setOnClickListener {
                        certificateDialog?.dismiss()
                        finish()
                    }

                    // Computed once when the dialog opens; every later click of the save button
                    // reuses this value.
                    val hasActiveUser = config.users.getAllActiveUsers().isNotEmpty()

                    setupView(view, ctx, hasActiveUser)

                    view.findViewById<MaterialButton>(R.id.saveCertPassButton).setOnClickListener {
                        view.findViewById<TextInputEditText>(R.id.editCertPass).hideKeyboard()
                        val certPass = view.findViewById<TextInputEditText>(R.id.editCertPass).text.toString()
                        // The result is null both when isValidCert reports no problem and when no
                        // fiscalizer is set.
                        val error = (ecrModel.fiscalizationService.fiscalizer?.isValidCert(certBytes, certPass))
                        // There are three cases. With users and an error, the message is shown and
                        // the dialog stays open for another try. With users and no error, the
                        // certificate is stored. Without users, the password is ignored, nothing
                        // is stored and the app starts.
                        if (error != null && hasActiveUser) {
                            Snack.build(ctx, certificateDialog?.window)
                                .setText(error.message.toString())
                                .setBackgroundColor(Snack.COLOR_ERROR).setAboveDialogFooterElements().show()
                            return@setOnClickListener
                        } else if (error == null && hasActiveUser) {
                            // The store outcome arrives in this callback; a non-null error is
                            // shown and returns early, so fiscalization stays unchanged.
                            ecrModel.fiscalizationService.storeCertificateFromFile(
                                certBytes,
                                certPass
                            ) { storeError ->
                                storeError?.let {
                                    Snack.build(ctx, certificateDialog?.window)
                                        .setText(storeError.message.orEmpty())
                                        .setBackgroundColor(Snack.COLOR_ERROR).setAboveDialogFooterElements().show()
                                    return@storeCertificateFromFile
                                }
                                Snack.build(ctx, certificateDialog?.window)
                                    .setText(getString(R.string.fiscalization_certificate_import_success))
                                    .setBackgroundColor(Snack.COLOR_SUCCESS).setDuration(2000).setAboveDialogFooterElements().show()
                                // Fiscalization is switched on only after a successful store, then
                                // the next screen is chosen.
                                ecrModel.configService.config.fiscalization.setFiscalizationOn(true)
                                startApplication()
                            }
                        } else {
                            certificateDialog?.dismiss()
                            startApplication()
                        }
                    }
                }
            }
        }
    }

    /**
     * The next screen depends on whether any active user exists: with none it is the wizard,
     * otherwise the splash screen. This activity always finishes afterwards.
     */
    internal fun startApplication() {
        if (ecrModel.configService.config.users.getAllActiveUsers().isEmpty()) {
            startWizard()
        }else{
            startSplashActivity()
        }
        finish()
    }

    protected open fun startSplashActivity(){
        // The target class comes from the application's view registry, not from this activity.
        val intent  = Intent(this, (applicationContext as Application).viewRegistry.splashActivity)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }

    protected open fun startWizard(){
        val intent  = Intent(this, (applicationContext as Application).viewRegistry.wizardActivity)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == REQUEST_EXTERNAL_STORAGE) {

            // An empty result array counts as denied. Only index 0 is checked, which is the read
            // permission given the order of PERMISSIONS_STORAGE.
            val isGranted = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED

            if (isGranted) {
                Log.d(TAG, "user granted permission with requestCode: " + requestCode);
                // The URI is read again from the intent, the same source onCreate used.
                openCertificateDialog(intent.data)
            } else {
                Log.d(TAG, "user denied permission with requestCode: " + requestCode);
                finish()
            }
        }

    }

    /**
     * The order matters because onRequestPermissionsResult inspects only the first entry.
     */
    private val PERMISSIONS_STORAGE = arrayOf(
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    )

    /**
     * Completion is called with true when no prompt is needed. When a prompt is launched,
     * completion is never called and the answer comes through onRequestPermissionsResult. The
     * default completion does nothing.
     */
    private fun ensureStoragePermissions(
        activity: Activity,
        completion: ((state: Boolean) -> Unit) = {}
    ) {
        // Storage permissions are not granted on recent versions, where the URI grant is enough.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            completion.invoke(true)
            return
        }

        // Only the read permission is checked, but both read and write are requested.
        val permission =
            ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)

        if (permission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                activity,
                PERMISSIONS_STORAGE,
                CertificateActivity.REQUEST_EXTERNAL_STORAGE
            );
        } else {
            completion.invoke(true)
        }
    }
}
