/*
 * Shows and edits fiscalization settings: certificate download and import, the fiscalization
 * on/off switch, test mode, fiscalization of card-paid receipts and the simplified or regular
 * regime. The fragment implements FiscalizationView and hands itself to the
 * FiscalizationPresenterImpl it creates, then routes button actions through that presenter. Each
 * AsyncSwitch gets an onSwitchRequested handler that writes the config value and then confirms or
 * reverts the switch through onSuccess or onFailed. The toggle methods derive enabled, checked and
 * visible states from two inputs: whether a certificate is stored and whether the fiscalization
 * switch is checked. For that reason they must run after that switch has been given its stored
 * value.
 */
package com.torratix.ecr.screenSettings.fiscalization

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import com.torratix.ecr.AsyncSwitch
import com.torratix.ecr.R
import com.torratix.ecr.extensions.showWithFlags
import com.torratix.ecr.fragments.BaseViewStubFragment
import com.torratix.ecr.hostActivity
import com.torratix.ecr.screenCashRegister.helper.hideKeyboard
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecrmodel.ECRError
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.android.material.textview.MaterialTextView

/**
 * Open so that subclasses can replace setupTestModeSwitch, toggleTestMode and toggleFiscalization,
 * which are the open members here.
 */
open class  FiscalizationFragment : BaseViewStubFragment(), FiscalizationView {
    /**
     * Set either by setPresenter before onCreate or by createPresenter inside onCreate. Reading it
     * before either has run throws UninitializedPropertyAccessException.
     */
    private lateinit var presenter: FiscalizationPresenter

    override fun getViewStubLayoutResource(): Int {
        return R.layout.fragment_fiscalization
    }

    /**
     * A presenter injected here before onCreate is kept, because onCreate only creates one when
     * this property is still uninitialized.
     */
    override fun setPresenter(presenter: FiscalizationPresenter) {
        this.presenter = presenter
    }

    override fun createPresenter(): FiscalizationPresenter {
        return FiscalizationPresenterImpl(this)
    }

    /**
     * The presenter is assigned before super.onCreate, so anything the base class does during
     * onCreate already finds it in place.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        if (!::presenter.isInitialized) {
            presenter = createPresenter()
        }
        super.onCreate(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The certificate controls (the status refresh and the download and import listeners) are
        // set up only when the current user holds READ_FISCALIZATION. Without that permission the
        // buttons get no listener.
        val userCanReadFiscalization = ecrModel.userService.currentUserHasPermission("READ_FISCALIZATION")

        if (userCanReadFiscalization) {
            presenter.updateCertStatus()

            // Download first asks for a token. A null token (Cancel) or a blank token is only
            // logged, and any other value is passed to openDownloadPage.
            requireView().findViewById<MaterialButton>(R.id.downloadCertificateButton)?.setOnClickListener {
                presenter.showPopupCertCredentialDialog { token ->
                    if (token.isNullOrBlank()) {
                        Log.d("FiscalizationFragment", "Certificate token is empty")
                    } else {
                        presenter.openDownloadPage(token)
                        Log.d("FiscalizationFragment", "Certificate token received")
                    }
                }
            }

            // The listener is set without a null check, so importCertificateButton must exist in
            // the inflated layout.
            requireView().findViewById<MaterialButton>(R.id.importCertificateButton).setOnClickListener {
                presenter.openDocument()
            }
        }

        // A null switch is passed on to presenter.setTrainingMode together with the model and the
        // host activity.
        prepareTrainingMode(null)
        presenter.configureAdditionalFiscalizationOptions()

        // Both sections use GONE rather than INVISIBLE when the presenter rejects them, so they
        // take up no layout space.
        requireView().findViewById<LinearLayout>(R.id.fiscalizationRegimeLayout)?.let {
            it.visibility = if (presenter.shouldShowRegime()) View.VISIBLE else View.GONE
        }

        requireView().findViewById<LinearLayout>(R.id.fiscalizeCardPaidReceiptSwitchLayout)?.let {
            it.visibility = if (presenter.shouldShowFiscalizeCardPaidReceipt()) View.VISIBLE else View.GONE
        }
    }

    override fun prepareTrainingMode(switch: AsyncSwitch?) {
        presenter.setTrainingMode(switch, ecrModel, hostActivity())
    }

    /**
     * On success (error is null) it shows the saved text in success colour. On failure it shows
     * the error's own message when one exists, or the generic failed text otherwise, always in
     * error colour. Nothing is shown once the fragment is detached from its activity.
     */
    override fun showSnackMessage(error: ECRError?) {
        activity?.let {
            Snack.build(it)
                    .setText(error?.message ?: getString(if (error == null) R.string.fiscalization_testmode_saved else R.string.fiscalization_testmode_failed))
                    .setBackgroundColor(if (error == null) Snack.COLOR_SUCCESS else Snack.COLOR_ERROR)
                    .show()
        }
    }

    /**
     * The stored flag is nullable, and a missing value counts as true through
     * FISCALIZE_RECEIPT_PAID_BY_CARD_DEFAULT_VALUE.
     */
    private fun getFiscalizeReceiptPaidByCard() : Boolean {
        return ecrModel.configService.config.fiscalization.fiscalizeReceiptPaidByCard ?: FISCALIZE_RECEIPT_PAID_BY_CARD_DEFAULT_VALUE
    }

    override fun openDocument() {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
        intent.type = "*/*"
        startActivityForResult(intent, READ_REQUEST_CODE)
    }

    override fun configureAdditionalFiscalizationOptions() {
        val cardFiscalizationSwitch = requireView().findViewById<AsyncSwitch>(R.id.cardFiscalizationSwitch)
        cardFiscalizationSwitch.setChecked(getFiscalizeReceiptPaidByCard())

        // The switch is confirmed or reverted before the snack is built, so its state follows the
        // save result even when the fragment is already detached.
        cardFiscalizationSwitch.onSwitchRequested = { isChecked, onSuccess, onFailed ->
            ecrModel.configService.config.fiscalization.setfiscalizeCardPaidReceipt(isChecked) { error ->
                if (null == error) onSuccess() else onFailed()
                // Text choice, traced: a successful save with isChecked true shows the active
                // text, a successful save with false shows the inactive text, and any error shows
                // the generic error string.
                activity?.let {
                    Snack.build(it)
                        .setText(
                            if (null == error && isChecked) getString(R.string.fiscalization_fiscalize_card_paid_receipt_active)
                            else if (null == error && !isChecked) getString(R.string.fiscalization_fiscalize_card_paid_receipt_inactive)
                            else getString(R.string.error)
                        )
                        .setBackgroundColor(if (null == error) Snack.COLOR_SUCCESS else Snack.COLOR_ERROR)
                        .show()
                }
            }
        }

        // Order matters here. The fiscalization switch receives its stored value first (null
        // counts as off), and only then do the three toggles read its checked state to set up the
        // dependent controls.
        setupTestModeSwitch()
        val fiscalizationOnSwitch = requireView().findViewById<AsyncSwitch>(R.id.fiscalizationOnSwitch)
        fiscalizationOnSwitch.setChecked(ecrModel.configService.config.fiscalization.fiscalisationOn ?: false)
        toggleCardFiscalizationSwitch()
        toggleTestMode()
        toggleFiscalRegimeSwitch()
        // Returning true only for ACTION_MOVE consumes drag events, so the thumb cannot be slid.
        // Taps return false and reach normal click handling.
        fiscalizationOnSwitch.setOnTouchListener { v, event ->
            event.actionMasked == MotionEvent.ACTION_MOVE
        }
        fiscalizationOnSwitch.onSwitchRequested = { isChecked, onSuccess, onFailed ->
            ecrModel.configService.config.fiscalization.setFiscalizationOn(isChecked) { error ->
                if (null == error) onSuccess() else onFailed()
                activity?.let { activity ->

                    Snack.build(activity)
                            .setText(error?.message ?: getString(if (error == null) R.string.fiscalization_testmode_saved else R.string.fiscalization_testmode_failed))
                            .setBackgroundColor(if (error == null) Snack.COLOR_SUCCESS else Snack.COLOR_ERROR)
                            .show()
                }
                // These run inside the save callback after onSuccess or onFailed. The dependent
                // controls are therefore recomputed from the switch state at that point, for both
                // outcomes.
                toggleCardFiscalizationSwitch()
                toggleTestMode()
                toggleFiscalRegimeSwitch()
            }
        }

        // A missing regime is written as regular. The check below compares with true, so regular
        // is shown even before that write completes.
        if (ecrModel.configService.config.fiscalization.simplifiedRegime == null) {
            ecrModel.configService.config.fiscalization.setSimplifiedRegime(false)
        }

        val isSimplified = ecrModel.configService.config.fiscalization.simplifiedRegime == true
        if (isSimplified) {
            // The initial selection is made before the change listener is attached, so this
            // programmatic check does not trigger a save.
            requireView().findViewById<RadioGroup>(R.id.fiscalizationRegimeRadioGroup)!!.check(requireView().findViewById<RadioButton>(R.id.regimeSimplified).id)
        } else {
            requireView().findViewById<RadioGroup>(R.id.fiscalizationRegimeRadioGroup)!!.check(requireView().findViewById<RadioButton>(R.id.regimeReguler).id)
        }

        // The regime is simplified only when the checked id equals regimeSimplified. Any other id,
        // including the -1 that RadioGroup reports after clearCheck, is saved as regular.
        requireView().findViewById<RadioGroup>(R.id.fiscalizationRegimeRadioGroup)?.setOnCheckedChangeListener { _,
                                                                                                                checkedId ->
            val simplified = checkedId ==
                requireView().findViewById<RadioButton>(R.id.regimeSimplified).id
            ecrModel.configService.config.fiscalization.setSimplifiedRegime(simplified) { e ->
                activity?.let { activity ->
                    val message = if (simplified) context?.getString(R.string.fiscalization_simplified_regime) else context?.getString(R.string.fiscalization_regular_regime)
                    if (e == null) {
                        Snack.build(activity)
                            .setText(message ?: "")
                            .setBackgroundColor(Snack.COLOR_SUCCESS)
                            .show()
                    } else {
                        Snack.build(activity)
                            .setText(getString(R.string.fiscalization_regime_failed))
                            .setBackgroundColor(Snack.COLOR_ERROR)
                            .show()
                    }
                }
            }
        }
    }

    /**
     * The EditText is wrapped in a FrameLayout so that the dialog_margin LayoutParams margins take
     * effect inside the dialog.
     */
    override fun showPopupCertCredentialDialog(onResult: (String?) -> Unit) {
        val context = requireContext()
        val input = EditText(context)
        input.inputType = InputType.TYPE_CLASS_TEXT
        input.hint = getString(R.string.certificate_token_hint)

        val container = FrameLayout(context)
        val params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        params.marginStart = context.resources.getDimensionPixelSize(R.dimen.dialog_margin)
        params.marginEnd = context.resources.getDimensionPixelSize(R.dimen.dialog_margin)
        params.topMargin = context.resources.getDimensionPixelSize(R.dimen.dialog_margin)
        container.addView(input, params)

        // Cancel reports null, while Next reports the typed text, which may be empty. Closing the
        // dialog by other means calls onResult with nothing.
        AlertDialog.Builder(context)
            .setTitle(getString(R.string.certificate_token_title))
            .setView(container)
            .setNeutralButton(getString(R.string.button_cancel)) { dialog, _ ->
                dialog.dismiss()
                onResult(null)
            }
            .setPositiveButton(getString(R.string.next)) { _, _ ->
                onResult(input.text.toString())
            }
            .show()
    }

    /**
     * The lookup is nullable, so a layout without testModeSwitch simply leaves this setup undone.
     * A null stored test mode counts as off.
     */
    open fun setupTestModeSwitch() {
        val testModeSwitch = requireView().findViewById<AsyncSwitch?>(R.id.testModeSwitch)
        testModeSwitch?.setChecked(ecrModel.configService.config.fiscalization.testMode ?: false)

        testModeSwitch?.onSwitchRequested = { isChecked, onSuccess, onFailed ->
            ecrModel.configService.config.fiscalization.setTestMode(isChecked) { error ->
                if (null == error) onSuccess() else onFailed()
                // A null error shows the saved snack, and a non-null error shows the failure
                // snack.
                showSnackMessage(error)
            }
        }
        testModeSwitch?.setOnTouchListener { _, event ->
            event.actionMasked == MotionEvent.ACTION_MOVE
        }
    }

    /**
     * The test switch is enabled only while fiscalization is checked. With a certificate stored
     * and fiscalization on, it is re-synced to the stored test mode. Example: with no certificate,
     * the label and the switch are GONE whatever the two switches hold.
     */
    open fun toggleTestMode() {
        val testModeSwitch = requireView().findViewById<AsyncSwitch?>(R.id.testModeSwitch)
        val fiscalizationOnSwitch = requireView().findViewById<AsyncSwitch>(R.id.fiscalizationOnSwitch)

        testModeSwitch?.isEnabled = fiscalizationOnSwitch.isChecked
        if (ecrModel.fiscalizationService.hasCertificate() && fiscalizationOnSwitch?.isChecked == true) {
            testModeSwitch?.setChecked(ecrModel.configService.config.fiscalization.testMode ?: false)
        }

        if (ecrModel.fiscalizationService.hasCertificate()) {
            requireView().findViewById<MaterialTextView?>(R.id.testModeLabel)?.visibility = View.VISIBLE
            testModeSwitch?.visibility = View.VISIBLE
        } else {
            requireView().findViewById<MaterialTextView?>(R.id.testModeLabel)?.visibility = View.GONE
            testModeSwitch?.visibility = View.GONE
        }
    }

    /**
     * Both regime buttons are enabled only while the fiscalization switch is checked. The whole
     * regime section (label, group and buttons) is visible only when a certificate is stored.
     */
    fun toggleFiscalRegimeSwitch() {
        val regularButton = requireView().findViewById<RadioButton?>(R.id.regimeReguler)
        regularButton?.isEnabled = requireView().findViewById<AsyncSwitch>(R.id.fiscalizationOnSwitch).isChecked

        val simplifiedButton = requireView().findViewById<RadioButton?>(R.id.regimeSimplified)
        simplifiedButton?.isEnabled = requireView().findViewById<AsyncSwitch>(R.id.fiscalizationOnSwitch).isChecked

        if (ecrModel.fiscalizationService.hasCertificate()) {
            val fiscalizationOnSwitch = requireView().findViewById<AsyncSwitch>(R.id.fiscalizationOnSwitch)
            // With a certificate and fiscalization on, the group is resynced to the stored regime.
            if (fiscalizationOnSwitch?.isChecked == true) {
                val radioGroup = requireView().findViewById<RadioGroup>(R.id.fiscalizationRegimeRadioGroup)
                if (ecrModel.configService.config.fiscalization.simplifiedRegime == true) {
                    // The buttons are asserted non-null here, so any layout that contains the
                    // group must also contain both regime buttons.
                    radioGroup?.check(simplifiedButton!!.id)
                } else {
                    radioGroup?.check(regularButton!!.id)
                }
            }
        }

        if (ecrModel.fiscalizationService.hasCertificate()) {
            requireView().findViewById<MaterialTextView?>(R.id.fiscalizationRegimeLabel)?.visibility = View.VISIBLE
            requireView().findViewById<RadioGroup?>(R.id.fiscalizationRegimeRadioGroup)?.visibility = View.VISIBLE
            requireView().findViewById<RadioButton?>(R.id.regimeReguler)?.visibility = View.VISIBLE
            requireView().findViewById<RadioButton?>(R.id.regimeSimplified)?.visibility = View.VISIBLE
        } else {
            requireView().findViewById<MaterialTextView?>(R.id.fiscalizationRegimeLabel)?.visibility = View.GONE
            requireView().findViewById<RadioGroup?>(R.id.fiscalizationRegimeRadioGroup)?.visibility = View.GONE
            requireView().findViewById<RadioButton?>(R.id.regimeReguler)?.visibility = View.GONE
            requireView().findViewById<RadioButton?>(R.id.regimeSimplified)?.visibility = View.GONE
        }
    }

    /**
     * The switch and its label both follow the stored fiscalisationOn value, and a null value
     * counts as off and disables the label.
     */
    open fun toggleFiscalization() {
        val fiscalizationOnSwitch = requireView().findViewById<AsyncSwitch?>(R.id.fiscalizationOnSwitch)
        fiscalizationOnSwitch?.setChecked(ecrModel.configService.config.fiscalization.fiscalisationOn ?: false)
        requireView().findViewById<MaterialTextView?>(R.id.fiscalizationOnLabel)?.isEnabled = ecrModel.configService.config.fiscalization.fiscalisationOn == true
    }

    /**
     * With a certificate stored and fiscalization checked, the card switch shows the stored flag
     * (null counts as true). Otherwise it copies the fiscalization switch. Example: with no
     * certificate and fiscalization checked, the card switch is checked and enabled but hidden.
     */
    fun toggleCardFiscalizationSwitch() {
        setCardFiscalizationSwitchVisibility()

        val fiscalizationOnSwitch = requireView().findViewById<AsyncSwitch>(R.id.fiscalizationOnSwitch)
        val cardFiscalizationSwitch = requireView().findViewById<AsyncSwitch?>(R.id.cardFiscalizationSwitch)

        cardFiscalizationSwitch?.isEnabled = fiscalizationOnSwitch.isChecked
        if (ecrModel.fiscalizationService.hasCertificate() && fiscalizationOnSwitch?.isChecked == true) {
            cardFiscalizationSwitch?.setChecked(getFiscalizeReceiptPaidByCard())
        } else {
            cardFiscalizationSwitch?.setChecked(fiscalizationOnSwitch.isChecked)
        }
    }

    /**
     * The label and the switch always share one visibility, so they cannot get out of step.
     */
    private fun setCardFiscalizationSwitchVisibility() {
        val visibility = if (ecrModel.fiscalizationService.hasCertificate()) View.VISIBLE else View.GONE
        requireView().findViewById<MaterialTextView?>(R.id.fiscalizeCardPaidReceiptLabel)?.visibility = visibility
        requireView().findViewById<AsyncSwitch?>(R.id.cardFiscalizationSwitch)?.visibility = visibility
    }

    /**
     * Only request 42 with RESULT_OK is handled. A cancelled picker, missing result data or a
     * missing Uri is ignored without any message.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, resultData: Intent?) {
        if (requestCode == READ_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            resultData?.let {
                val uri = it.data
                uri?.let { uri ->
                    Log.i(TAG, "Uri: $uri")
                    presenter.setCertificate(uri)
                }
            }
        }
    }

    /**
     * The call returns silently when the fragment is detached, the Uri is null or no stream can be
     * opened. The file is read fully into certContent. `use` closes the stream once the dialog is
     * set up, and the save handler later works from the captured bytes only.
     */
    override fun setCertificate(uri: Uri?) {
        val context = context ?: return
        val certUri = uri ?: return

        val contentResolver = context.contentResolver ?: return
        val inputStream = contentResolver.openInputStream(certUri) ?: return
        inputStream.use { stream ->
            val certContent = stream.readBytes()

            val dialogView = layoutInflater.inflate(R.layout.dialog_cert_pass, null)
            val dialog = AlertDialog.Builder(context)
                    .setView(dialogView)
                    .create()

            // Inside apply, `this` is the value returned by showWithFlags, so the dismiss and
            // window calls below act on it.
            dialog.showWithFlags(true).apply {
                dialogView.findViewById<MaterialButton>(R.id.cancelCertPassButton).setOnClickListener {
                    this.dismiss()
                }
                // The POS mark is pre-filled from the establishment config, or with "1" when the
                // stored value is null or empty. A missing establishment mark starts out empty.
                val posMark = ecrModel.configService.config.establishment.posMark
                    .let { if (it.isNullOrEmpty()) DEFAULT_POS_MARK else it }
                dialogView.findViewById<TextInputEditText>(R.id.posMark).setText(posMark)
                val establishmentMark = ecrModel.configService.config.establishment.establishmentMark
                    .let { if (it.isNullOrEmpty()) "" else it }
                dialogView.findViewById<TextInputEditText>(R.id.establishmentMark).setText(establishmentMark)

                // Both marks are trimmed and both are required, and only the first empty field is
                // flagged. Example: a POS mark of "  " trims to empty, gets the error and stops
                // the save before the establishment mark is checked.
                dialogView.findViewById<MaterialButton>(R.id.saveCertPassButton).setOnClickListener {
                    val editCertPass = dialogView.findViewById<TextInputEditText>(R.id.editCertPass)
                    hideKeyboard(editCertPass)
                    val posMark = dialogView.findViewById<TextInputEditText>(R.id.posMark).text.toString().trim()
                    if (posMark.isEmpty()) {
                        dialogView.findViewById<TextInputLayout>(R.id.posMarkLayout).error = getString(R.string.error_field_empty)
                        return@setOnClickListener
                    } else {
                        dialogView.findViewById<TextInputLayout>(R.id.posMarkLayout).error = null
                    }
                    val establishmentMark = dialogView.findViewById<TextInputEditText>(R.id.establishmentMark).text.toString().trim()
                    if (establishmentMark.isEmpty()) {
                        dialogView.findViewById<TextInputLayout>(R.id.establishmentMarkLayout).error = getString(R.string.error_field_empty)
                        return@setOnClickListener
                    } else {
                        dialogView.findViewById<TextInputLayout>(R.id.establishmentMarkLayout).error = null
                    }
                    // The marks are saved under the WRITE_ESTABLISHMENT permission, and the
                    // callback receives a non-null error on failure.
                    ecrModel.configService.config.establishment.setValues(
                        permission = "WRITE_ESTABLISHMENT",
                        mapOfValues = mapOf(
                            "pos_mark" to posMark,
                            "establishment_mark" to establishmentMark
                        )
                    ) {
                        // The field updates are posted to the UI thread. On success, the error
                        // slot of each field shows "saved" with the confirmation style and a done
                        // icon instead of an error.
                        activity?.runOnUiThread {
                            if (it != null) {
                                Snack.build(context, this.window)
                                    .setText(getString(R.string.settings_establishment_information_save_error))
                                    .setBackgroundColor(Snack.COLOR_ERROR)
                                    .show()
                            } else {
                                dialogView.findViewById<TextInputLayout>(R.id.establishmentMarkLayout).setErrorTextAppearance(R.style.confirmationError)
                                dialogView.findViewById<TextInputLayout>(R.id.posMarkLayout).setErrorTextAppearance(R.style.confirmationError)
                                dialogView.findViewById<TextInputLayout>(R.id.establishmentMarkLayout).setErrorIconDrawable(R.drawable.ic_done)
                                dialogView.findViewById<TextInputLayout>(R.id.posMarkLayout).setErrorIconDrawable(R.drawable.ic_done)
                                dialogView.findViewById<TextInputLayout>(R.id.establishmentMarkLayout).error = getString(R.string.saved)
                                dialogView.findViewById<TextInputLayout>(R.id.posMarkLayout).error = getString(R.string.saved)
                            }
                        }
                        // The certificate steps run in this same callback after the UI update is
                        // posted, whatever the establishment save returned. The password is read
                        // at this point. isValidCert returning null means the certificate is
                        // stored.
                        val certPass = dialogView.findViewById<TextInputEditText>(R.id.editCertPass).text.toString()
                        val validError = ecrModel.fiscalizationService.fiscalizer?.isValidCert(certContent, certPass)
                        if (validError == null) {
                            ecrModel.fiscalizationService.storeCertificate(certContent, certPass) { error ->
                                if (error != null) {
                                    Snack.build(context, this.window)
                                        .setText(error.message ?: "")
                                        .setBackgroundColor(Snack.COLOR_ERROR)
                                        .show()
                                } else {
                                    // A successful import closes the dialog and refreshes the
                                    // status text. Fiscalization is then switched on, and the
                                    // dependent controls are re-derived once that write reports
                                    // back.
                                    this.dismiss()
                                    presenter.updateCertStatus()
                                    Snack.build(context)
                                        .setText(getString(R.string.fiscalization_certificate_import_success))
                                        .setBackgroundColor(Snack.COLOR_SUCCESS)
                                        .show()

                                    ecrModel.configService.config.fiscalization.setFiscalizationOn(true) {
                                        presenter.toggleFiscalizationDependencies()
                                    }
                                }
                            }
                        } else {
                            // setAboveDialogFooterElements places the snack above the dialog's
                            // buttons, so the validation message stays visible.
                            Snack.build(context, this.window)
                                .setText(validError.message.toString())
                                .setBackgroundColor(Snack.COLOR_ERROR)
                                .setAboveDialogFooterElements()
                                .show()
                        }
                    }
                }
            }
        }
    }

    /**
     * toggleFiscalization runs first because it loads the switch from config, and the other three
     * toggles read that switch's checked state.
     */
    override fun toggleFiscalizationDependencies() {
        toggleFiscalization()
        toggleCardFiscalizationSwitch()
        toggleTestMode()
        toggleFiscalRegimeSwitch()
    }

    /**
     * With a certificate stored, the status reads "imported" in the normal text colour, the hint
     * is hidden and the fiscalization label is enabled. Without one, the status uses the dimmed
     * alert colour, the hint is shown and the label is disabled.
     */
    override fun updateCertStatus() {
        if (ecrModel.fiscalizationService.hasCertificate()) {
            requireView().findViewById<MaterialTextView?>(R.id.certStatus)?.text = getString(R.string.fiscalization_certificate_imported)
            context?.let { requireView().findViewById<MaterialTextView?>(R.id.certStatus)?.setTextColor(it.getColor(R.color.colorText)) }
            requireView().findViewById<MaterialTextView?>(R.id.certHint)?.text = ""
            requireView().findViewById<MaterialTextView?>(R.id.certHint)?.visibility = View.GONE
            requireView().findViewById<MaterialTextView?>(R.id.fiscalizationOnLabel)?.isEnabled = true
        } else {
            requireView().findViewById<MaterialTextView?>(R.id.certStatus)?.text = getString(R.string.fiscalization_certificate_not_imported)
            context?.let { requireView().findViewById<MaterialTextView?>(R.id.certStatus)?.setTextColor(it.getColor(R.color.colorAlertDimmed)) }
            requireView().findViewById<MaterialTextView?>(R.id.certHint)?.visibility = View.VISIBLE
            requireView().findViewById<MaterialTextView?>(R.id.certHint)?.text = getString(R.string.fiscalization_certificate_not_imported_hint)
            requireView().findViewById<MaterialTextView?>(R.id.fiscalizationOnLabel)?.isEnabled = false
        }
    }

    /**
     * The override only delegates to the Fragment implementation.
     */
    override fun startActivity(intent: Intent) {
        super.startActivity(intent)
    }

    /**
     * READ_REQUEST_CODE ties the picker started in openDocument to onActivityResult.
     * DEFAULT_POS_MARK fills an empty stored POS mark, and the boolean default stands in for a
     * null card-receipt flag.
     */
    companion object {
        const val TAG = "FiscalizationFragment"
        const val READ_REQUEST_CODE: Int = 42
        const val DEFAULT_POS_MARK = "1"
        const val FISCALIZE_RECEIPT_PAID_BY_CARD_DEFAULT_VALUE = true
    }


}
