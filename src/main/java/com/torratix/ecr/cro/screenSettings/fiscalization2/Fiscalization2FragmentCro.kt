/*
 * Lets the user pick the e-invoice provider (FINA, MER or none) from a spinner and stores that
 * choice in the fiscalization config. Picking none saves NONE and clears stored MER credentials at
 * once. FINA needs a confirm dialog. MER, and the change-password button, open a credentials
 * dialog whose input is checked against the MER service off the main thread. On the main thread
 * the credentials are then either saved with provider MER, or cleared with provider NONE. After
 * each change, updateStatusForProvider re-reads the stored credentials to show or hide the
 * logged-in line and the change-password button.
 */
package com.torratix.ecr.cro.screenSettings.fiscalization2

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.torratix.ecr.cro.R
import com.torratix.ecr.cro.fiscalization.providers.mer.MerAuthValidator
import com.torratix.ecr.cro.views.ProviderSpinner
import com.torratix.ecr.fragments.BaseViewStubFragment
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecrmodel.MainThreadExecutor
import com.torratix.ecrmodel.config.entities.InformationProviderType
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class Fiscalization2FragmentCro : BaseViewStubFragment() {

    /**
     * The base class inflates this layout through its view stub before onViewCreated's lookups
     * run.
     */
    override fun getViewStubLayoutResource(): Int = R.layout.fragment_fiscalization_2

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<TextView>(R.id.brokerLabel).text = getString(R.string.eracun_provider_label)

        // Set current selection
        this.view!!.findViewById<ProviderSpinner>(R.id.brokerSpinner).selectItem(getFiscalizationProvider())

        // Update UI for current provider
        updateStatusForProvider()

        // The handler is assigned after the initial selectItem call, so that call runs before this
        // handler is in place.
        this.view!!.findViewById<ProviderSpinner>(R.id.brokerSpinner).onSelected = setOnSelected@{ provider ->
            when (provider) {
                InformationProviderType.FINA -> showFinaConfirm()
                InformationProviderType.MER  -> showMerDialog()
                else -> {
                    // Without a context nothing is saved and the spinner keeps its new selection.
                    val ctx = context ?: return@setOnSelected
                    // Save "none"
                    ecrModel.configService.config.fiscalization.setFiscalizationProvider(InformationProviderType.NONE)
                    Fiscalization2Prefs.clearMerCredentials(ctx)
                    updateStatusForProvider()
                    showMessageWithColor(getString(R.string.saved), Snack.COLOR_SUCCESS)
                }
            }
        }

        // Change MER password button
        this.view!!.findViewById<MaterialButton>(R.id.btnChangeMerPassword).setOnClickListener {
            showMerDialog()
        }
    }

    /* ───────────────────────── helpers ───────────────────────── */

    private fun getFiscalizationProvider(): InformationProviderType {
        // A missing or null provider, or any exception thrown while reading the config, falls back
        // to NONE.
        return runCatching {
            ecrModel.configService.config.fiscalization.fiscalisationProvider
        }.getOrNull() ?: InformationProviderType.NONE
    }

    private fun updateStatusForProvider() {
        // This runs on the view's lifecycle scope, so it is dropped if the view is destroyed
        // before it starts. Credentials are read from the prefs on the main thread.
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
            val ctx = context ?: return@launch
            val (user, pass) = Fiscalization2Prefs.getMerCredentials(ctx)
            // Both values must be non-blank: a stored user "ana" with an empty password hides the
            // status as if nothing were stored.
            if (!user.isNullOrBlank() && !pass.isNullOrBlank()) {
                // MER credentials exist
                showMerLoggedStatus(user)
            } else {
                // No credentials
                hideStatus()
            }
        }
    }

    private fun showMerLoggedStatus(username: String) {
        // The status text is the formatted string with the username filled in as its argument.
        view!!.findViewById<TextView>(R.id.providerStatus)?.text =
            getString(R.string.eracun_logged_ok, username)
        view!!.findViewById<TextView>(R.id.providerStatus)?.visibility = View.VISIBLE
        view!!.findViewById<MaterialButton>(R.id.btnChangeMerPassword)?.visibility = View.VISIBLE
    }

    private fun hideStatus() {
        // Both the status line and the change-password button go GONE, so they take no space in
        // the layout.
        view!!.findViewById<TextView>(R.id.providerStatus)?.visibility = View.GONE
        view!!.findViewById<MaterialButton>(R.id.btnChangeMerPassword)?.visibility = View.GONE
    }

    /* ───────────── FINA confirm ───────────── */

    private fun showFinaConfirm() {
        // Only the positive button writes the config. Cancel resets the spinner selection and
        // leaves the stored provider and credentials as they were.
        MaterialAlertDialogBuilder(requireContext())
            .setMessage(getString(R.string.eracun_confirm_choice))
            .setPositiveButton(R.string.button_confirm) { di, _ ->
                context?.let { ctx ->
                    ecrModel.configService.config.fiscalization.setFiscalizationProvider(InformationProviderType.FINA)
                    // Clear MER creds if any
                    Fiscalization2Prefs.clearMerCredentials(ctx)
                    // The snack and the status refresh come after the config write and the
                    // credential clear, so the refresh sees the cleared prefs.
                    showMessageWithColor(getString(R.string.saved), Snack.COLOR_SUCCESS)
                    updateStatusForProvider()
                    di.dismiss()
                }
            }
            .setNegativeButton(R.string.button_cancel) { _, _ ->
                view!!.findViewById<ProviderSpinner>(R.id.brokerSpinner).clearSelectionSilently()
            }
            .show()
    }

    /* ───────────── MER dialog ───────────── */

    private fun showMerDialog() {
        // The inflate uses a null parent because the dialog, not the fragment layout, hosts this
        // view.
        val content = layoutInflater.inflate(R.layout.dialog_mer_credentials, null)
        val inputUsername = content.findViewById<TextInputEditText>(R.id.inputUsername)
        val inputPassword = content.findViewById<TextInputEditText>(R.id.inputPassword)

        // Prefill stored credentials
        val ctx = requireContext()
        // Stored values are shown for editing, and a null value becomes an empty field.
        val (curUser, curPass) = Fiscalization2Prefs.getMerCredentials(ctx)
        inputUsername.setText(curUser ?: "")
        inputPassword.setText(curPass ?: "")

        MaterialAlertDialogBuilder(requireContext())
            .setView(content)
            .setPositiveButton(R.string.button_confirm) { di, _ ->
                val username = inputUsername.text?.toString()?.trim().orEmpty()
                val password = inputPassword.text?.toString().orEmpty()

                // Blank input is rejected before any network call. The spinner selection is reset
                // and the dialog stays open because dismiss is skipped.
                if (username.isBlank() || password.isBlank()) {
                    showMessageWithColor(getString(R.string.eracun_fill_all), Snack.COLOR_ERROR)
                    view!!.findViewById<ProviderSpinner>(R.id.brokerSpinner).clearSelectionSilently()
                    return@setPositiveButton
                }

                // Verify the credentials with MER before saving them
                checkCredentialsWithMer(username, password) { ok ->
                    if (ok) {
                        // This runs on the main thread only after the validator returned Valid, so
                        // only checked credentials are saved.
                        Fiscalization2Prefs.saveMerCredentials(requireContext(), username, password)
                        showMessageWithColor(getString(R.string.saved), Snack.COLOR_SUCCESS)
                        context?.let {
                            ecrModel.configService.config.fiscalization.setFiscalizationProvider(InformationProviderType.MER)
                            updateStatusForProvider()
                        }
                    } else {
                        // Invalid and Unknown results both land here. Any previously stored
                        // credentials are cleared and the provider is set to NONE, not just the
                        // new input discarded.
                        showMessageWithColor(
                            getString(R.string.fiscalization_wrong_credentials_error),
                            Snack.COLOR_ERROR
                        )
                        view!!.findViewById<ProviderSpinner>(R.id.brokerSpinner).clearSelectionSilently()
                        Fiscalization2Prefs.clearMerCredentials(requireContext())
                        context?.let {
                            ecrModel.configService.config.fiscalization.setFiscalizationProvider(InformationProviderType.NONE)
                            updateStatusForProvider()
                        }
                    }
                }
                // The dialog closes as soon as the check is launched, before its result arrives.
                // The outcome is reported only through the snack and the status refresh.
                di.dismiss()
            }
            .setNegativeButton(R.string.button_cancel, null)
            .show()
    }

    private fun checkCredentialsWithMer(
        username: String,
        password: String,
        callback: (Boolean) -> Unit
    ) {
        // This runs on the view's lifecycleScope with the IO dispatcher, so it is cancelled if
        // the fragment's view is destroyed, and then the callback never runs. The callback is
        // switched back to Main below.
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            // The company VAT id is sent as the software code, or an empty string if it is null.
            val softwareCode = ecrModel.configService.config.company.vatId ?: ""

            // Both values come from the application object when it is that Application class and
            // the field is non-null. Otherwise the literal defaults are used.
            val softwareId = (activity?.application as? com.torratix.ecr.Application)?.merSoftwareId ?: "YOUR_MER_SOFTWARE_ID"
            val baseUrl    = (activity?.application as? com.torratix.ecr.Application)?.merBaseUrl     ?: "https://www.moj-eracun.hr/apis/v2"

            val res = MerAuthValidator.validate(baseUrl, MerAuthValidator.Auth(username, password,softwareCode, softwareId ))

            withContext(Dispatchers.Main) {
                // An Unknown result is reported to the caller the same way as a rejection.
                when (res) {
                    is MerAuthValidator.Result.Valid   -> callback(true)
                    is MerAuthValidator.Result.Invalid -> callback(false)
                    is MerAuthValidator.Result.Unknown -> callback(false)
                }
            }
        }
    }

    /* ───────────── messaging ───────────── */

    private fun showMessageWithColor(message: String, color: Int) {
        // Posting through the executor lets callers on any thread show a snack. The context is
        // checked inside the posted block, so nothing shows if the fragment detached meanwhile.
        MainThreadExecutor().execute {
            context?.let { ctx -> Snack.build(ctx).setBackgroundColor(color).setText(message).show() }
        }
    }
}
