/*
 * View contracts for the split-bill dialog and its new-receipt fragment; the dialog view only
 * binds its presenter, while the fragment view adds entry points for the charge dialog, the cash
 * button and payment.
 */
package com.torratix.ecr.screenCashRegister.splitBill

import com.torratix.ecr.BaseView
import com.torratix.ecrmodel.config.entities.PaymentMethod

/**
 * View interface of the SplitBill module/screen.
 */
interface SplitBillView {

    interface BaseFragment : BaseView<SplitBillPresenter.BaseFragment>

    interface SplitedBillFragmentView : BaseView<SplitBillPresenter.SplitedBillFragmentPresenter> {
        fun showChargeDialog()
        fun onCashButtonClicked()
        fun performPaymentOnCreatedOrder(paymentMethod: PaymentMethod?, currencyCode: String?, externalCardPayment: Boolean? = null)
    }
}
