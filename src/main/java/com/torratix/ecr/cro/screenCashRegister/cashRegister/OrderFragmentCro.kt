/*
 * Adapts the shared order screen with extra cash-register behaviour: it extends the overflow menu
 * with a paragon-number action, opens its own partner, bank-transfer date, charge and line-editor
 * dialogs, and builds the charge button label. Dialogs get this fragment as their target so their
 * results come back here. When the payment method type is "Bank transfer", a partner on the
 * receipt is required first. Then payment goes through the date dialog, whose result is received
 * in onDateOfPaymentDialogClosed before the base payment runs. chargeDialogInProgress is set when
 * the charge dialog opens and cleared when a payment choice arrives; it blocks line editing
 * meanwhile.
 */
package com.torratix.ecr.cro.screenCashRegister.cashRegister

import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.RelativeSizeSpan
import com.torratix.ecr.Device
import com.torratix.ecr.cro.Const
import com.torratix.ecr.cro.CroApplication
import com.torratix.ecr.cro.R
import com.torratix.ecr.cro.screenCashRegister.AddParagonNumberDialogFragment
import com.torratix.ecr.cro.screenCashRegister.addPartnerDialog.AddPartnerDialogFragmentCro
import com.torratix.ecr.cro.screenCashRegister.chargeDialog.BankTransferDialogFragment
import com.torratix.ecr.cro.screenCashRegister.chargeDialog.ChargeDialogFragmentCro
import com.torratix.ecr.cro.screenCashRegister.lineEditor.LineEditorFragmentCro
import com.torratix.ecr.hostActivity
import com.torratix.ecr.payment.ReceiptViewModel
import com.torratix.ecr.print.PrintingBroadcasts
import com.torratix.ecr.screenCashRegister.cashRegister.OrderFragment
import com.torratix.ecr.screenCashRegister.cashRegister.OrderFragmentPresenter
import com.torratix.ecr.screenCashRegister.cashRegister.OrderFragmentView
import com.torratix.ecr.screenStatistics.StatisticsFragment
import com.torratix.ecr.views.ListPopupMenu
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecrmodel.ECRError
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.MainThreadExecutor
import com.torratix.ecrmodel.config.entities.PaymentMethod
import com.torratix.ecrmodel.currency.CurrencyConfigObject
import com.torratix.ecrmodel.entity.receipt.ReceiptEntity
import com.torratix.ecrmodel.entity.receipt.ReceiptEntity.Companion.ReceiptType
import com.torratix.ecrmodel.entity.receiptline.ReceiptLineEntity
import com.google.android.material.button.MaterialButton
import java.math.BigDecimal
import java.util.Locale

/**
 * Implements the bank-transfer date callback so BankTransferDialogFragment can report back through
 * onDateOfPaymentDialogClosed.
 */
class OrderFragmentCro : OrderFragment(), BankTransferDialogFragment.OnDateBankTransfer {

    companion object {
        const val TAG = "OrderFragmentCro"
    }

    /**
     * Every item except cancel and open drawer acts only when the order has lines; unknown ids are
     * ignored, and the listener always returns true to consume the click.
     */
    override fun setPopupMenuClickListener(popupMenu: ListPopupMenu, receiptLineEntities: List<ReceiptLineEntity>) {
        popupMenu.setOnMenuItemClickListener {
            when (it?.itemId) {
                R.id.cancelOrderItem -> cancelOrder()
                R.id.openDrawerItem -> openDrawer()
                R.id.addNoteItem -> {
                    if (receiptLineEntities.isNotEmpty()) addReceiptNote()
                }
                R.id.splitBillItem -> {
                    if (receiptLineEntities.isNotEmpty()) tryToOpenSplitBIll()
                }
                R.id.addReceiptDiscountItem -> {
                    if (receiptLineEntities.isNotEmpty()) addReceiptDiscount()
                }
                R.id.addPartnerItem -> {
                    if (receiptLineEntities.isNotEmpty()) showAddPartnerDialog()
                }
                R.id.addToTable -> {
                    if (receiptLineEntities.isNotEmpty()) addOrderToTable()
                }
                R.id.paragonNumber -> {
                    if (receiptLineEntities.isNotEmpty()) addParagonNumber()
                }
            }
            true
        }
    }

    private fun addParagonNumber() {
        val fm = fragmentManager ?: return
        val df = AddParagonNumberDialogFragment()
        df.receiptId = receiptIdentifier
        df.show(fm, "OrderFragmentCroAddParagonNumberDialogFragment")
        df.setTargetFragment(this, 0)
    }

    override fun showAddPartnerDialog() {
        val fm = fragmentManager ?: return
        val df = AddPartnerDialogFragmentCro()
        df.receiptId = receiptIdentifier
        df.show(fm, "OrderFragmentAddPartnerDialogFragment")
        df.setTargetFragment(this, 0)
    }

    /**
     * These are the same six items that the menu listener guards with a non-empty line check.
     */
    override fun getListDisabledMenuItemsOnStart(): List<Int> {
        return listOf(R.id.addNoteItem, R.id.addPartnerItem, R.id.splitBillItem, R.id.addReceiptDiscountItem, R.id.addToTable, R.id.paragonNumber)
    }

    /**
     * The print broadcast must go out before receiptIdentifier is cleared below, since it reads
     * that id; with no context or no id nothing is printed.
     */
    override fun finishProforma(printProforma: Boolean) {
        if (printProforma) {
            context?.let { c ->
                receiptIdentifier?.let { PrintingBroadcasts.printProforma(c, it) }
            }
        }
        // Resets the screen to a fresh order before leaving for the proforma invoice list.
        documentType = ReceiptType.ORDER
        receiptIdentifier = null
        hostActivity().navigator.navigateTo(StatisticsFragment.SCREEN_PROFORMA_INVOICES)
    }

    /**
     * Three outcomes for the default method: bank transfer without a partner shows an error and
     * stops, bank transfer with a partner first asks for a payment date, and any other type pays
     * directly.
     */
    override fun triggerStandardPayment(receiptEntity: ReceiptEntity) {
        if (defaultPaymentMethod?.type == "Bank transfer" && receipt?.partnerId == null) {
            context?.let {
                Snack.build(it).setText(getString(R.string.partner_missing_on_bank_transfer_error)).setBackgroundColor(Snack.COLOR_ERROR).show()
            }
        } else if (defaultPaymentMethod?.type == "Bank transfer") {
            showDateOfPaymentDialog(defaultPaymentMethod, receipt?._id)
        } else super.triggerStandardPayment(receiptEntity)
    }

    private fun showDateOfPaymentDialog(paymentMethod: PaymentMethod?, orderId: EntityId?) {
        val fm = fragmentManager ?: return
        val df = BankTransferDialogFragment()
        df.receiptId = orderId
        df.paymentMethod = paymentMethod
        df.show(fm, "OrderFragmentCroBankTransferDialogFragment")
        df.setTargetFragment(this, 0)
    }

    /**
     * A dialog error or a missing method only shows a snack; on success payment continues with the
     * receipt field rather than an argument, and does nothing if that field is null.
     */
    override fun onDateOfPaymentDialogClosed(error: ECRError?, paymentMethod: PaymentMethod?) {
        if (error != null || paymentMethod == null) {
            context?.let {
                Snack.build(it).setAboveDialogFooterElements().setBackgroundColor(Snack.COLOR_ERROR).setText(it.getString(R.string.lbl_error_bank_transfer)).show()
            }
        } else {
            receipt?.also { super.triggerStandardPayment(it) }
        }
    }


    override fun makePaymentWith(payment: PaymentMethod?, currencyConfigObject: CurrencyConfigObject?,
                                 externalCardPayment: Boolean?, ipsPayment: Boolean?, error: Error?) {
        // Cleared before any check, so a rejected bank transfer still unblocks line editing.
        chargeDialogInProgress = false
        if (payment?.type == "Bank transfer" && receipt?.partnerId == null) {
            context?.let {
                Snack.build(it).setText(getString(R.string.partner_missing_on_bank_transfer_error)).setBackgroundColor(Snack.COLOR_ERROR).show()
            }
        } else super.makePaymentWith(payment, currencyConfigObject, externalCardPayment, ipsPayment, error)
    }

    /**
     * Empty override, so the base class's reaction to a cancelled payment does not run here.
     */
    override fun onCancelOfPaymentHideProgress() {}

    override fun createPresenter(): OrderFragmentPresenter {
        return OrderFragmentPresenterImplCro(this)
    }

    override fun openLineEditorFragment(receiptLineEntity: ReceiptLineEntity) {
        // Line edits are refused while a payment is running, while the charge dialog is open, or
        // when the line's receipt is already closed.
        if (ReceiptViewModel.isRunning || chargeDialogInProgress) return
        val receipt = ecrModel.receiptProvider.get(receiptLineEntity.receiptId)
        if (isReceiptClosed(receipt)) return

        lineEditingInProgress = true
        val lineEditorFragmentCro = LineEditorFragmentCro(receiptLineEntity)
        lineEditorFragmentCro.configure(this)
        fragmentManager?.let { lineEditorFragmentCro.show(it, "OrderFragmentLineEditorFragment") }
    }

    override fun showChargeDialog() {
        if (context == null) return
        // With no current order id, no dialog opens and chargeDialogInProgress keeps its previous
        // value.
        receiptIdentifier?.let { orderId ->
            receipt = ecrModel.receiptProvider.get(orderId)
            chargeDialogInProgress = true
            val df = ChargeDialogFragmentCro()
            // The charge dialog reads the order id from its arguments under the key "orderId".
            df.arguments = Bundle().apply { putSerializable("orderId", orderId) }
            df.setTargetFragment(this, 0)
            df.showNow(parentFragmentManager, "OrderFragmentChargeDialogFragmentCro")
        }
    }

    override fun displayButtonProperties(amount: BigDecimal?) {
        // Loaded from config only on first use and then kept in the field for later calls.
        if (defaultPaymentMethod == null) defaultPaymentMethod = ecrModel.configService.config.paymentMethods.getDefaultPaymentMethod()
        MainThreadExecutor().execute {
            // A null amount is shown as zero with two decimals.
            val totalText = priceFormatter.defaultCurrencyFormattedText(amount ?: BigDecimal(0).setScale(2), ecrModel)
            var defaultPaymentText: String? = defaultPaymentMethod?.name?.toUpperCase(Locale.getDefault()) ?: ""

            // The euro amount is shown only when euro is not the base currency
            val needsConversion = Const.Currencies.EURO.code != ecrModel.configService.config.currency.baseCurrency?.code
            val euroTotal = if (needsConversion) {
                ecrModel.currenciesManager.calculateAmountInForeignCurrency(amount
                        ?: BigDecimal(0).setScale(2), Const.Currencies.EURO.code)
            } else null

            val euroTotalText = if (euroTotal != null) {
                "${priceFormatter.currencyFormattedText(euroTotal, ecrModel, Const.Currencies.EURO.code)} (1${Const.Currencies.EURO.symbol}=${CroApplication.EURO_EXCHANGE_RATE}${Const.Currencies.HRK.symbol})"
            } else ""

            // For the "user" role, the method name is wrapped in a string resource before being
            // upper-cased.
            if (ecrModel.userService.currentUser?.role == "user") defaultPaymentText = context?.getString(R.string.order_button_charge_default_payment_method, defaultPaymentText)?.toUpperCase(Locale.getDefault())

            // True only when a euro line was produced, choosing a three-line label of total, euro
            // total and method over two lines.
            val noEuroCrc = needsConversion && euroTotalText.isNotEmpty()
            var buttonText = if (noEuroCrc) SpannableString("$totalText\n$euroTotalText\n$defaultPaymentText") else SpannableString("$totalText\n$defaultPaymentText")

            val numberOfLines = if (noEuroCrc) 3 else 2
            val span: RelativeSizeSpan
            span = RelativeSizeSpan(0.7f)
            // Everything after the total is drawn at 70% size; for example, a total text of 8
            // characters puts the span start at index 8, covering the newline and the following
            // lines.
            buttonText.setSpan(span, totalText.length, buttonText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

            val finalText = buttonText

            view?.apply {
                findViewById<MaterialButton>(R.id.orderButtonCash)?.apply {
                    ellipsize = TextUtils.TruncateAt.END
                    maxLines = numberOfLines
                    text = finalText
                }
            }
            // Stores the label as plain text, dropping the size span.
            cashAmount = buttonText.toString()
        }
        if (Device.isPhone()) sendBroadcastAmountForMobileDevice(amount)
    }

}
