/*
 * Shows a dialog that collects a tip amount and a payment method for a receipt and hands them back
 * to the caller as a fragment result. onViewCreated starts a RateBuilder at zero, fills the
 * payment picker and reads the receipt id from the arguments. onResume attaches a
 * NumericTextWatcher that feeds the amount field into that builder. When both values are present,
 * the pay button posts them under the key passed in the arguments and closes the dialog. The
 * companion readers decode both that result bundle and the saved instance state, which share the
 * same keys.
 */
package com.torratix.ecr.screenStatistics.closedReceipts.tip

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import androidx.appcompat.widget.AppCompatAutoCompleteTextView
import androidx.fragment.app.setFragmentResult
import com.torratix.ecr.R
import com.torratix.ecr.extensions.setWindowAppearance
import com.torratix.ecr.fragments.BaseDialogFragment
import com.torratix.ecr.hostActivity
import com.torratix.ecr.screenCashRegister.helper.RateBuilder
import com.torratix.ecr.views.NumericTextInputEditText
import com.torratix.ecr.views.NumericTextWatcher
import com.torratix.ecr.views.Whisperer
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecr.views.tabScreen.WhispererAdapter
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.config.entities.PaymentMethod
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputLayout
import java.math.BigDecimal

class TipDialogFragment : BaseDialogFragment() {

    /**
     * Stays null until the picker's select callback sets it or saved state restores it; the pay
     * button refuses to continue while it is null.
     */
    private var paymentMethod: PaymentMethod? = null

    private var paymentWhisperer: Whisperer<PaymentMethod>? = null
    /**
     * Overwritten from the arguments in onViewCreated and again from saved state in
     * onViewStateRestored, so a value assigned from outside before the view exists is replaced.
     */
    var receiptId: EntityId? = null

    private var numericTextWatcher: NumericTextWatcher? = null
    /**
     * Created in onViewCreated; onViewStateRestored and onResume run after that in the fragment
     * lifecycle, so their uses of it find it initialised.
     */
    private lateinit var priceInputBuilder: RateBuilder

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        setWindowAppearance()
        return inflater.inflate(R.layout.dialog_tip, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Starts at zero, so on first display the amount field shows whatever the builder outputs
        // for zero.
        priceInputBuilder = RateBuilder(BigDecimal.ZERO)

        initializePaymentPicker()
        unpackArguments()

        requireView().findViewById<MaterialButton>(R.id.cancelButton)?.setOnClickListener { dismiss() }

        requireView().findViewById<View>(R.id.infoTip)?.setOnClickListener {
            context?.let {
                Snack.build(it, dialog?.window)
                    .setBackgroundColor(Snack.COLOR_INFO)
                    .setText(getString(R.string.lbl_warning_tip_message))
                    .setAboveDialogFooterElements()
                    .setSnackCustomWidth(requireView().findViewById<TextInputLayout>(R.id.tipAmountInputLayout)?.width)
                    .setDuration(5000L)
                    .setTextCentered()
                    .show()
            }
        }

        requireView().findViewById<NumericTextInputEditText>(R.id.tipAmount)?.setText(priceInputBuilder.output())

        requireView().findViewById<MaterialButton>(R.id.payTipButton)?.setOnClickListener {
            // The amount is checked before the payment method, so when both are missing only the
            // amount error is shown.
            if (priceInputBuilder.output().isEmpty()) {
                context?.let {
                    Snack.build(it, dialog?.window)
                        .setText(it.getString(R.string.pay_tip_amount_missing))
                        .setAboveDialogFooterElements()
                        .setBackgroundColor(Snack.COLOR_ERROR)
                        .show()
                }
                return@setOnClickListener
            }
            if (paymentMethod == null) {
                context?.let {
                    Snack.build(it, dialog?.window)
                        .setText(it.getString(R.string.pay_tip_payment_missing))
                        .setAboveDialogFooterElements()
                        .setBackgroundColor(Snack.COLOR_ERROR)
                        .show()
                }
                return@setOnClickListener
            }

            // The result must be posted before dismiss, while the arguments that hold the request
            // key are still readable.
            prepareTipData()
            this.dismiss()
        }
    }

    private fun unpackArguments() {
        // On API 33 and above the typed getSerializable is used; older versions use the untyped
        // call with a safe cast, so a value of another type yields null rather than an exception.
        receiptId = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            arguments?.getSerializable("receiptId", EntityId::class.java)
        else arguments?.getSerializable("receiptId") as? EntityId
    }

    private fun prepareTipData() {
        val bundle = Bundle()
        bundle.putSerializable(RESULT_AMOUNT_KEY, priceInputBuilder.toBigDecimal())
        bundle.putSerializable(RESULT_PAYMENT_KEY, paymentMethod)
        bundle.putSerializable(RESULT_RECEIPT_ID, receiptId)

        // The receiver must listen on the string passed in the arguments under REQUEST_CODE;
        // requireArguments throws if the dialog was shown without arguments.
        val key = requireArguments().getString(REQUEST_CODE, "")
        setFragmentResult(key, bundle)
    }

    private fun initializePaymentPicker() {
        val paymentAdapterList = mutableListOf<PaymentMethod>()
        // Bank transfers and the Card7Pay method are not offered for tips
        ecrModel.configService.config.paymentMethods.activePaymentMethods.map {
            // A method is left out if either test matches, so a bank transfer with any id is
            // dropped, and so is the method whose id is PAYMENT_METHOD_ID, whatever its type.
            if (it.type != "Bank transfer" && it.id != PAYMENT_METHOD_ID) {
                paymentAdapterList.add(it)
            }
        }

        val activity = hostActivity(this)
        val adapter = WhispererAdapter(
            activity,
            R.layout.holder_spinner_item,
            paymentAdapterList
        )

        paymentWhisperer = Whisperer(
            activity,
            requireView().findViewById(R.id.tipPaymentPicker),
            requireView().findViewById(R.id.tipPaymentInputLayout)
        )

        // Selecting an entry writes its name into the picker, hides the keyboard and stores the
        // method that the pay button later checks.
        paymentWhisperer?.onSelectItem = {
            val payment = paymentWhisperer?.selectedItem as? PaymentMethod
            requireView().findViewById<AppCompatAutoCompleteTextView>(R.id.tipPaymentPicker).setText(payment?.name)
            hostActivity(this).hideKeyboard(requireView().findViewById(R.id.tipPaymentPicker))
            paymentMethod = payment
        }

        // This runs only when paymentMethod is already set at this point, and then preselects it
        // in the whisperer and shows its text in the picker.
        paymentMethod?.let {
            paymentWhisperer?.selectedItem = it
            requireView().findViewById<AppCompatAutoCompleteTextView>(R.id.tipPaymentPicker).setText(it.toString())
        }

        paymentWhisperer?.list = paymentAdapterList
        (adapter as? ArrayAdapter<PaymentMethod>)?.let {
            paymentWhisperer?.initializeWhisperer(it)
        }
    }

    override fun onResume() {
        super.onResume()
        // A fresh watcher is created on every resume and removed on pause, so only one watcher
        // edits the builder at a time.
        numericTextWatcher = NumericTextWatcher(
            priceInputBuilder,
            requireView().findViewById(R.id.tipAmount)
            )
        requireView().findViewById<NumericTextInputEditText>(R.id.tipAmount)?.addTextChangedListener(numericTextWatcher)
    }

    override fun onPause() {
        super.onPause()
        // The same instance must be removed before the reference is cleared, or the old watcher
        // would stay attached after the next resume.
        requireView().findViewById<NumericTextInputEditText>(R.id.tipAmount)?.removeTextChangedListener(numericTextWatcher)
        numericTextWatcher = null
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Saved state reuses the result keys so the companion getters can read it back in
        // onViewStateRestored.
        outState.putSerializable(RESULT_AMOUNT_KEY, priceInputBuilder.toBigDecimal())
        outState.putSerializable(RESULT_PAYMENT_KEY, paymentMethod)
        outState.putSerializable(RESULT_RECEIPT_ID, receiptId)
        super.onSaveInstanceState(outState) // super always at end
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        savedInstanceState?.let {
            // The builder is reset only when an amount was saved; otherwise it keeps the zero set
            // in onViewCreated.
            val tipAmount = getSelectedAmount(it)
            tipAmount?.let { amount ->
                priceInputBuilder.reset(amount)
            }

            paymentMethod = getSelectedPaymentMethod(it)
            receiptId = getReceiptId(it)
        }
        super.onViewStateRestored(savedInstanceState)
    }

    companion object {
        const val TAG = "TipDialogFragment"
        const val REQUEST_CODE = "tipRequest"

        const val RESULT_AMOUNT_KEY = "tipAmountResult"
        const val RESULT_PAYMENT_KEY = "tipPaymentResult"
        const val RESULT_RECEIPT_ID = "tipReceiptIdResult"

        const val PAYMENT_METHOD_ID = "Card7Pay"

        /**
         * Each getter returns null when its key is absent or holds a value of another type, so
         * callers must handle a missing amount, payment method or receipt id.
         */
        fun getSelectedAmount(result: Bundle): BigDecimal? {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                result.getSerializable(RESULT_AMOUNT_KEY, BigDecimal::class.java)
            else result.getSerializable(RESULT_AMOUNT_KEY) as? BigDecimal
        }

        fun getSelectedPaymentMethod(result: Bundle): PaymentMethod? {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                result.getSerializable(RESULT_PAYMENT_KEY, PaymentMethod::class.java)
            else result.getSerializable(RESULT_PAYMENT_KEY) as? PaymentMethod
        }

        fun getReceiptId(result: Bundle): EntityId? {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                result.getSerializable(RESULT_RECEIPT_ID, EntityId::class.java)
            else result.getSerializable(RESULT_RECEIPT_ID) as? EntityId
        }
    }
}
