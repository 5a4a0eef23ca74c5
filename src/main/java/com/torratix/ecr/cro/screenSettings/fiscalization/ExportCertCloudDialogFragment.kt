/*
 * A dialog that asks for a certificate password, validates it and hands it back to the fragment
 * that opened it through the Fragment Result API. onViewCreated wires the cancel button, the
 * change-password switch and the confirm button. The confirm handler runs its checks in a fixed
 * order and stops at the first failure, showing either a field error or a snack inside the dialog
 * window. Only when every check passes does prepareExportData publish the password under the
 * request key from the arguments and close the dialog.
 */
package com.torratix.ecr.cro.screenSettings.fiscalization

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.setFragmentResult
import com.torratix.ecr.cro.R
import com.torratix.ecr.extensions.setWindowAppearance
import com.torratix.ecr.fragments.BaseDialogFragment
import com.torratix.ecr.views.snacks.Snack
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

class ExportCertCloudDialogFragment : BaseDialogFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        setWindowAppearance()
        return inflater.inflate(R.layout.dialog_export_cert, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Cancelling dismisses without calling setFragmentResult, so the caller receives no
        // result.
        requireView().findViewById<MaterialButton>(R.id.cancelExport)?.setOnClickListener {
            dialog?.dismiss()
        }

        val currentUser = ecrModel.userService.currentUser
        // A null current user, or any role other than the exact string "admin", hides the
        // change-password section.
        val isAdmin = currentUser?.role == "admin"
        // The switch is reset to off each time the view is created, so the stricter
        // change-password checks below start disabled.
        requireView().findViewById<SwitchCompat>(R.id.changePasswordSwitch)?.isChecked = false
        if(isAdmin){
            requireView().findViewById<LinearLayout>(R.id.changePasswordLayout)?.visibility = View.VISIBLE
        } else {
            requireView().findViewById<LinearLayout>(R.id.changePasswordLayout)?.visibility = View.GONE
        }

        // INVISIBLE, unlike GONE, keeps the confirm field and warning in the layout, so the dialog
        // does not change height when the switch is toggled.
        requireView().findViewById<SwitchCompat>(R.id.changePasswordSwitch)?.setOnCheckedChangeListener{ _, isChecked ->
            if (isChecked) {
                requireView().findViewById<TextInputLayout>(R.id.confirmPasswordInputLayout)?.visibility = View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.warningPasswordLabel)?.visibility = View.VISIBLE
            } else {
                requireView().findViewById<TextInputLayout>(R.id.confirmPasswordInputLayout)?.visibility = View.INVISIBLE
                requireView().findViewById<LinearLayout>(R.id.warningPasswordLabel)?.visibility = View.INVISIBLE
            }
        }

        requireView().findViewById<MaterialButton>(R.id.confirmExport)?.setOnClickListener {
            val certPassword = requireView().findViewById<TextInputEditText>(R.id.certificatePassword)?.text.toString()
            val confirmCertPassword = requireView().findViewById<TextInputEditText>(R.id.confirmCertPassword)?.text.toString()
            // An empty password stops the handler here. Otherwise any earlier error is cleared, so
            // a stale message does not stay on screen after a successful retry.
            if (certPassword.isEmpty()) {
                requireView().findViewById<TextInputLayout>(R.id.passwordInputLayout)?.error = context?.resources?.getString(com.torratix.ecr.R.string.error_field_empty)
                return@setOnClickListener
            } else {
                requireView().findViewById<TextInputLayout>(R.id.passwordInputLayout)?.error = null
            }

            // This value is reused later: with the switch off it is passed to the fiscalizer, and
            // a null value ends the handler with the certificate-not-imported snack.
            val dialogLabel = ecrModel.fiscalizationService.getCertificate()
            // check changePassword is only if admin
            if(requireView().findViewById<SwitchCompat>(R.id.changePasswordSwitch)?.isChecked == true){
                // With the switch on, the confirm field must be filled and the password must be 13
                // to 30 characters inclusive. For example, 12 characters are rejected, 13 and 30
                // pass, and 31 are rejected.
                if (confirmCertPassword.isEmpty()) {
                    requireView().findViewById<TextInputLayout>(R.id.confirmPasswordInputLayout)?.error = context?.resources?.getString(com.torratix.ecr.R.string.error_field_empty)
                    return@setOnClickListener
                } else {
                    requireView().findViewById<TextInputLayout>(R.id.confirmPasswordInputLayout)?.error = null
                }
                if (certPassword.length < 13 || certPassword.length > 30) {
                    requireView().findViewById<TextInputLayout>(R.id.passwordInputLayout)?.error = context?.resources?.getString(R.string.msg_password_lenght)
                    return@setOnClickListener
                } else {
                    requireView().findViewById<TextInputLayout>(R.id.passwordInputLayout)?.error = null
                }
            }else{
                if(dialogLabel != null){
                    // With the switch off, the typed password is checked against the stored
                    // certificate through the fiscalizer. If the fiscalizer is null, isValid is
                    // null and this check is skipped.
                    val fiscalizer = ecrModel.fiscalizationService.fiscalizer
                    val isValid = fiscalizer?.isValidCert(dialogLabel, certPassword)
                    if(isValid != null){ // password missmatch
                        context?.let {
                            val snack = Snack
                                .build(it, dialog?.window)
                                .setText(it.getString(R.string.wrong_cert_password_missmatch))
                                .setBackgroundColor(Snack.COLOR_ERROR)
                                .setDuration(5000)
                                .setTextCentered()
                            snack.show()
                        }
                        return@setOnClickListener
                    }
                }
            }
            // This check runs after the switch-dependent checks. With the switch on, an empty or
            // out-of-range password is therefore reported before a missing certificate.
            if(dialogLabel == null){
                context?.let {
                    val snack = Snack
                        .build(it, dialog?.window)
                        .setText(it.getString(R.string.certificate_not_imported))
                        .setBackgroundColor(Snack.COLOR_ERROR)
                        .setDuration(5000)
                        .setTextCentered()
                    snack.show()
                }
                return@setOnClickListener
            }
            // Compare passwords only if the check box is enable
            if(requireView().findViewById<SwitchCompat>(R.id.changePasswordSwitch)?.isChecked == true){
                if(confirmCertPassword != certPassword){
                    context?.let {
                        val snack = Snack
                            .build(it, dialog?.window)
                            .setText(it.getString(R.string.msg_password_missmatch))
                            .setBackgroundColor(Snack.COLOR_ERROR)
                            .setDuration(5000)
                            .setTextCentered()
                        snack.show()
                    }
                    return@setOnClickListener
                }
            }
            // Reached only when every check above has passed.
            prepareExportData(certPassword)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        val editText = requireView().findViewById<TextInputEditText>(R.id.confirmCertPassword)
        // The confirm field's text is saved under the same key that the result bundle uses.
        outState.putSerializable(RESULT_KEY_EXPORT_PASSWORD, editText?.text.toString())
        super.onSaveInstanceState(outState)
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {

        savedInstanceState?.let {
            // The single saved value is written back into both password fields.
            requireView().findViewById<TextInputEditText>(R.id.certificatePassword)?.setText(getEnteredPassword(it))
            requireView().findViewById<TextInputEditText>(R.id.confirmCertPassword)?.setText(getEnteredPassword(it))
        }
        super.onViewStateRestored(savedInstanceState)
    }

    /**
     * Sends the password to the listener registered under the caller's request key, then closes
     * the dialog. The result is set before dismiss so that it is delivered even though the dialog
     * goes away.
     */
    private fun prepareExportData(password: String) {
        val bundle = Bundle()
        bundle.putSerializable(RESULT_KEY_EXPORT_PASSWORD, password)
        // requireArguments throws if the dialog was shown without arguments, so the caller must
        // always pass a Bundle.
        val requestCode = requireArguments().getString(EXPORT_CLOUD_REQUEST_CODE, "")
        setFragmentResult(requestCode, bundle)
        dismiss()
    }

    companion object {

        const val TAG = "ExportCertCloud"

        // Keys for passing data between edit dialog & calling fragment via Bundle
        const val EXPORT_CLOUD_REQUEST_CODE = "export_cloud_request"
        const val RESULT_KEY_EXPORT_PASSWORD = "EXPORT_CLOUD_CERT_PASSWORD"

        fun getEnteredPassword(result: Bundle): String? {
            // From API 33 the type-checked getSerializable overload is used. Older versions use
            // the untyped getter, and the as? cast yields null when the stored value is not a
            // String.
            return if (Build.VERSION.SDK_INT >= 33) {
                result.getSerializable(RESULT_KEY_EXPORT_PASSWORD, String::class.java)
            } else {
                result.getSerializable(RESULT_KEY_EXPORT_PASSWORD) as? String
            }
        }
    }
}
