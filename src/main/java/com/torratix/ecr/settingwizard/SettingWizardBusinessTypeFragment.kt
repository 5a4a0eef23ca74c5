/*
 * First wizard page, where three images pick HORECA, RETAIL or SERVICE. A tap sets the main screen
 * selection and takeaway availability and queues the business type write to config. It then shows
 * a success snack over the parent dialog and asks the parent SettingWizardDialogFragment to
 * advance. Writes run on a main-looper Handler, where latestBusinessTypeWrite marks the newest
 * request so that older requests and their retries drop out; onDestroyView clears all pending
 * posts.
 */
package com.torratix.ecr.settingwizard

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatImageView

import com.torratix.ecr.R
import com.torratix.ecr.fragments.BaseFragment
import com.torratix.ecr.settingwizard.settingWizardDialog.SettingWizardDialogFragment
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecrmodel.cashRegister.CashRegisterService
import com.google.android.material.button.MaterialButton

open class SettingWizardBusinessTypeFragment : BaseFragment() {

    /**
     * Main looper, so posted writes and retries run on the UI thread after the current work.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Identity token of the newest write request; a Runnable that finds a different value here
     * returns without writing.
     */
    private var latestBusinessTypeWrite: Runnable? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_setting_wizard_business_type, container, false)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        configureHorecaImage()
        configureRetailImage()
        configureServiceImage()
        // The button is looked up as nullable, so a layout without closeWizard gets no listener;
        // the close dialog opens only when the parent is a SettingWizardDialogFragment.
        requireView().findViewById<MaterialButton?>(R.id.closeWizard)?.setOnClickListener {
            (parentFragment as? SettingWizardDialogFragment)?.showCloseWizardDialog()
        }
    }

    open fun configureHorecaImage() {
        // HORECA is the only choice that selects the tables screen and turns takeaway on; RETAIL
        // and SERVICE both use the cash register screen without takeaway.
        horecaImage.setOnClickListener {
            setValuesForBusinessType(
                CashRegisterService.ScreenSelection.TABLES,
                true,
                BusinessOptionType.HORECA
            )
            showConfirmationMessage(BusinessOptionType.HORECA)
            goToNextPage()
        }
    }

    open fun configureRetailImage() {
        retailImage.setOnClickListener {
            setValuesForBusinessType(
                CashRegisterService.ScreenSelection.CASH_REGISTER,
                false,
                BusinessOptionType.RETAIL
            )
            showConfirmationMessage(BusinessOptionType.RETAIL)
            goToNextPage()
        }
    }

    open fun configureServiceImage() {
        serviceImage.setOnClickListener {
            setValuesForBusinessType(
                CashRegisterService.ScreenSelection.CASH_REGISTER,
                false,
                BusinessOptionType.SERVICE
            )
            showConfirmationMessage(BusinessOptionType.SERVICE)
            goToNextPage()
        }
    }

    protected fun showConfirmationMessage(type: BusinessOptionType) {
        // No snack is shown without an attached context; the window passed is the parent dialog's,
        // or null when the parent is not that dialog.
        context?.let { context ->
            val text = when (type) {
                BusinessOptionType.HORECA -> context.getString(R.string.setting_wizard_business_type_horeca)
                BusinessOptionType.RETAIL -> context.getString(R.string.setting_wizard_business_type_retail)
                BusinessOptionType.SERVICE -> context.getString(R.string.setting_wizard_business_type_services)
            }
            Snack.build(
                context,
                (parentFragment as? SettingWizardDialogFragment)?.dialog?.window
            )
                .setText(context.getString(R.string.bussines_type_confirmed, text))
                .setBackgroundColor(Snack.COLOR_SUCCESS)
                .setDuration(2000L)
                .setAboveDialogFooterElements()
                .show()
        }
    }

    /**
     * These getters search the view on every read and work only while the view exists, because
     * requireView throws otherwise.
     */
    protected val horecaImage
        get() = requireView().findViewById<AppCompatImageView>(R.id.horecaImage)
    protected val retailImage
        get() = requireView().findViewById<AppCompatImageView>(R.id.retailImage)
    protected val serviceImage
        get() = requireView().findViewById<AppCompatImageView>(R.id.serviceImage)

    /**
     * Does nothing unless the parent is a SettingWizardDialogFragment.
     */
    protected fun goToNextPage() {
        (parentFragment as? SettingWizardDialogFragment)?.goToNextPage()
    }

    protected fun setValuesForBusinessType(
        screenSelection: CashRegisterService.ScreenSelection,
        takeAway: Boolean,
        businessType: BusinessOptionType
    ) {
        // Screen selection and takeaway are applied at once; only the business type write is
        // deferred and retried.
        ecrModel.cashRegisterService.setMainScreenSelection(screenSelection)
        ecrModel.configService.config.takeaway.setTakeawayAvailable(takeaway = takeAway)
        updateBusinessType(businessType)
    }

    private fun updateBusinessType(businessType: BusinessOptionType) {
        // Each call creates a new Runnable object; its identity, not its contents, decides whether
        // it may still run.
        val businessTypeWrite = object : Runnable {
            override fun run() {
                // Example: tapping RETAIL and then SERVICE quickly makes the field hold SERVICE's
                // runnable, so the RETAIL runnable exits here without writing.
                if (latestBusinessTypeWrite !== this) return
                ecrModel.configService.config.businessOptions.setValues(
                    permission = "WRITE_ESTABLISHMENT",
                    mapOfValues = mapOf("businessType" to businessType.toString()),
                    completion = { err ->
                        // On failure the write is retried after 30 seconds
                        if (err != null && latestBusinessTypeWrite === this) {
                            // Reposting the same object keeps its identity, so a newer selection
                            // still stops this retry.
                            handler.postDelayed(this, 30000)
                        }
                    }
                )
            }
        }
        // The token is set before the check below, so a choice equal to the stored value still
        // stops any older pending or retrying write.
        latestBusinessTypeWrite = businessTypeWrite
        // Skips the write when config already holds this name; otherwise the nested post puts the
        // write one more pass behind the message queue.
        if (ecrModel.configService.config.businessOptions.businessOption == null || ecrModel.configService.config.businessOptions.businessOption != businessType.toString()) {
            handler.post {
                handler.post(businessTypeWrite)
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Null removes every pending write and retry that has been posted to this handler.
        handler.removeCallbacksAndMessages(null)
    }

    companion object {
        const val TAG = "SettingWizardBusinessTypeFragment"
    }
}
