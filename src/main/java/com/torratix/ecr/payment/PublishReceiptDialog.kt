/*
 * A dialog hands a finished order's receipt to the customer by printing it, emailing it, or both.
 * onCreate picks a handing-over method and the email and print flags from saved state, from
 * emailEnabled set by the caller, or from the cash register configuration. onViewCreated then
 * shows both check boxes (PROMPT), shows only the address field (EMAIL), or prints and closes at
 * once (PRINT). The submit button runs confirmAction, which checks the address before printing and
 * closes only when it passed; closing reports to publishListener. The method, flags and isCopy
 * survive recreation through onSaveInstanceState, and the order id lives in the arguments.
 */
package com.torratix.ecr.payment

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.torratix.ecr.R
import com.torratix.ecr.SharedPreferencesUtils
import com.torratix.ecr.extensions.setWindowAppearance
import com.torratix.ecr.fragments.BaseDialogFragment
import com.torratix.ecr.print.PrintingBroadcasts
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.cashRegister.CashRegisterService.HandingOverMethod
import com.torratix.ecrmodel.entity.printer.PrinterEntity
import kotlinx.android.synthetic.main.dialog_send_email_and_print.view.*

class PublishReceiptDialog() : BaseDialogFragment() {

    // The id is kept in the arguments, so a dialog the system recreates still has it.
    constructor(orderId: EntityId) : this() {
        arguments = Bundle().apply { putSerializable(ORDER_ID, orderId) }
    }

    companion object {
        const val TAG = "PublishReceiptDialog"
        private const val ORDER_ID = "orderId"
        private const val HANDING_OVER_METHOD = "handingOverMethod"
        private const val EMAIL_ENABLED = "emailEnabled"
        private const val PRINT_ENABLED = "printEnabled"
        private const val IS_COPY = "isCopy"
    }

    // requireArguments throws if no arguments were set, as when the no-argument constructor is
    // used without the id constructor.
    val orderId: EntityId get() = requireArguments().getSerializable(ORDER_ID) as EntityId

    private var printEnabled: Boolean = false
    var emailEnabled: Boolean = false
    var isCopy: Boolean = false
    // Starts true so that a confirm with email off is not blocked; sendEmail sets it and
    // confirmAction reads it.
    private var emailValidated = true
    private var handingOverMethod: HandingOverMethod = HandingOverMethod.defaultValue()
    var publishListener: OnPublishReceiptFinished? = null
    // This class only reads it, passing it unchanged to the listener when the dialog closes.
    var publishError: Error? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // emailEnabled must be set by the caller before the dialog is created; if it is set, the
        // configured method is ignored and the resend-email layout is used. A recreated dialog
        // takes the method and flags it had.
        if (savedInstanceState != null) {
            handingOverMethod = savedInstanceState.getSerializable(HANDING_OVER_METHOD) as HandingOverMethod
            emailEnabled = savedInstanceState.getBoolean(EMAIL_ENABLED)
            printEnabled = savedInstanceState.getBoolean(PRINT_ENABLED)
            isCopy = savedInstanceState.getBoolean(IS_COPY)
        } else if (emailEnabled) {
            handingOverMethod = HandingOverMethod.EMAIL
        } else {
            initHandingOverConfigValue()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        setWindowAppearance()
        return inflater.inflate(R.layout.dialog_send_email_and_print, container, false)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putSerializable(HANDING_OVER_METHOD, handingOverMethod)
        outState.putBoolean(EMAIL_ENABLED, emailEnabled)
        outState.putBoolean(PRINT_ENABLED, printEnabled)
        outState.putBoolean(IS_COPY, isCopy)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Must run before the branch below: closeDialog reads the check box states, so in PRINT
        // mode the print box has to be checked already or the dialog would show an error instead
        // of closing.
        preselectCheckBoxFields()

        when (handingOverMethod) {
            HandingOverMethod.PROMPT -> preparePaymentPublishView()
            HandingOverMethod.EMAIL -> prepareResendEmailView()
            HandingOverMethod.PRINT -> {
                // PRINT needs no user input: the receipt is printed and the dialog closes right
                // away.
                printReceipt()
                closeDialog()
            }
            else -> {}
        }

        // Prefills the address with the partner's email when the receipt has a partner. In PROMPT
        // mode the text watcher reacts to this, so a non-empty address also checks the send-email
        // box.
        val receipt = ecrModel.receiptProvider.get(orderId)
        if (receipt?.hasPartner == true) {
            val partner = receipt.partnerId?.let { ecrModel.partnerProvider.getPartnerById(it) }
            partner?.let { view.newEmail?.setText(it.email) }
        }

        view.submitAction?.setOnClickListener { confirmAction() }
        view.cancelAction?.setOnClickListener { dialog?.dismiss() }
    }

    private fun prepareResendEmailView() {
        view?.printReceiptCheckBoxLayout?.visibility = View.GONE
        view?.sendEmailCheckBoxLayout?.visibility = View.GONE
        view?.cancelAction?.visibility = View.VISIBLE
    }

    private fun preparePaymentPublishView() {
        view?.printReceiptCheckBoxLayout?.visibility = View.VISIBLE
        view?.sendEmailCheckBoxLayout?.visibility = View.VISIBLE
        view?.cancelAction?.visibility = View.GONE

        view?.newEmail?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Typing "a" checks the box and clearing the field unchecks it; the check listener
                // below then copies the state into emailEnabled.
                view?.sendEmailCheckBox?.isChecked = (s == null || s.isNotEmpty())
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        // The flags follow the boxes only in the PROMPT layout; in the EMAIL layout the boxes are
        // hidden and the flags keep their onCreate values.
        view?.sendEmailCheckBox?.setOnCheckedChangeListener { _, isChecked -> emailEnabled = isChecked }
        view?.printReceiptCheckBox?.setOnCheckedChangeListener { _, isChecked -> printEnabled = isChecked }
    }

    private fun initHandingOverConfigValue() {
        // Maps the configured method to the two flags. PROMPT enables both, EMAIL and PRINT enable
        // one each, and any other value leaves both false.
        handingOverMethod = ecrModel.cashRegisterService.getHandingOverMethod()

        when (handingOverMethod) {
            HandingOverMethod.PROMPT -> {
                emailEnabled = true
                printEnabled = true
            }
            HandingOverMethod.EMAIL -> {
                emailEnabled = true
                printEnabled = false
            }
            HandingOverMethod.PRINT -> {
                emailEnabled = false
                printEnabled = true
            }
            else -> {}
        }
    }

    private fun preselectCheckBoxFields() {
        view?.sendEmailCheckBox?.isChecked = emailEnabled
        view?.printReceiptCheckBox?.isChecked = printEnabled
    }

    // Email on with a bad address sets emailValidated to false, so nothing is printed, the dialog
    // stays open and an error snack is shown. With email off, validation passes, the receipt
    // prints if enabled and the dialog closes.
    private fun confirmAction() {
        if (emailEnabled) sendEmail() else emailValidated = true
        if (emailValidated && printEnabled) doPrint()
        if (emailValidated) closeDialog()
    }

    private fun closeDialog() {
        // Refuses to close while both boxes are unchecked. In the EMAIL layout the hidden send box
        // stays checked from preselectCheckBoxFields, so closing proceeds.
        if (view?.sendEmailCheckBox?.isChecked == false && view?.printReceiptCheckBox?.isChecked == false) {
            accessView {
                context?.getString(R.string.send_email_err_check_one)?.let { message ->
                    Snack.build(it, dialog?.window)
                        .setText(message)
                        .setAboveDialogFooterElements()
                        .setBackgroundColor(Snack.COLOR_ERROR)
                        .show()
                }
            }
            return
        }

        publishListener?.onPublishingFinished(orderId, publishError)
        dialog?.dismiss()
    }

    private fun doPrint() {
        // Looks at the box, not only printEnabled, so the visible choice decides.
        if (view?.printReceiptCheckBox?.isChecked == true) {
            printReceipt()
        }
    }

    private fun sendEmail() {
        // A missing view gives the string "null", which fails the address pattern below.
        val email = view?.newEmail?.text.toString()
        if (isValidEmailAddress(email)) {
            emailValidated = true
            // Runs only after the address matched Patterns.EMAIL_ADDRESS; isCopy is passed through
            // to the publish call.
            orderId.executeMailSending(email, isCopy)
        } else {
            emailValidated = false
            accessView {
                Snack.build(it, dialog?.window)
                    .setText(
                        context?.getString(R.string.send_email_wrong_address) ?: ""
                    )
                    .setAboveDialogFooterElements()
                    .setBackgroundColor(Snack.COLOR_ERROR)
                    .show()
            }
        }
    }

    private fun isValidEmailAddress(emailAddress: String): Boolean {
        return Patterns.EMAIL_ADDRESS.matcher(emailAddress).matches()
    }

    // Does nothing when the fragment has no context or the id is null.
    private fun EntityId?.executeMailSending(email: String, isCopy: Boolean) {
        context?.let { context ->
            this?.let { entityId ->
                val currencyCode = ecrModel.receiptProvider.get(entityId)?.currencyUsedCode ?: ""
                // First broadcasts the email receipt print, then renders the email template with a
                // blank PrinterEntity. If the application or template is missing, every rendered
                // part is null and is still passed on.
                PrintingBroadcasts.printEmailReceipt(context, entityId, currencyCode)

                val printEmailReceiptIntent = PrintingBroadcasts.PrintingIntents.printEmailReceipt(
                    entityId,
                    isCopy,
                    currencyCode,
                    false
                )

                val emailPrintTemplate =
                    (activity?.application as? com.torratix.ecr.Application)?.printTemplateRegistry?.emailPrintTemplate
                val printJobs =
                    emailPrintTemplate?.getEmailPrint(PrinterEntity(), activity!!, printEmailReceiptIntent)

                val logoBase64 = printJobs?.logoBase64
                val mainReceipt = printJobs?.mainReceipt
                val emailFooter = printJobs?.footer
                val qrCodeLink = printJobs?.qrCodeLink

                Log.d("tag", "printJobs $printJobs")
                // Sends the receipt with the header and footer stored in shared preferences and
                // the rendered parts; the callback reports the outcome.
                ecrModel.receiptProvider.publishReceiptViaEmail(
                    entityId,
                    email,
                    isCopy,
                    SharedPreferencesUtils.getReceiptHeaderFromSharedPreference(ecrModel.applicationContext),
                    SharedPreferencesUtils.getReceiptFooterFromSharedPreference(ecrModel.applicationContext),
                    logoBase64,
                    mainReceipt,
                    emailFooter,
                    qrCodeLink
                ) { error ->
                    if (error != null) {
                        // Uses the captured context, not the dialog window, because with a valid
                        // address the dialog is dismissed right after sending.
                        Snack.build(context)
                            .setText(error.message ?: "Can't send mail.")
                            .setBackgroundColor(Snack.COLOR_ERROR)
                            .show()
                    } else {
                        Snack.build(context)
                            .setText(context.getString(R.string.success_request_publish_receipt))
                            .setBackgroundColor(Snack.COLOR_SUCCESS)
                            .show()
                    }
                }
            }
        }
    }

    /**
     * Print the receipt of this order
     */
    private fun printReceipt() {
        // Prints by broadcast using the receipt's currency, falling back to an empty code when no
        // receipt is found; nothing happens if the fragment has no context.
        context?.let { context ->
            val currencyCode = ecrModel.receiptProvider.get(orderId)?.currencyUsedCode ?: ""
            PrintingBroadcasts.printReceipt(context, orderId, currencyCode)
        }
    }


    // closeDialog calls it each time the dialog closes after a confirm, passing the order id and
    // publishError.
    interface OnPublishReceiptFinished {
        fun onPublishingFinished(receiptId: EntityId, error: Error?)
    }
}
