package com.torratix.ecr.screenSettings.paymentMethods

import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.fragment.app.FragmentManager
import com.torratix.ecr.MainDrawer
import com.torratix.ecr.R
import com.torratix.ecr.fragments.BaseDialogFragment
import com.torratix.ecr.fragments.BaseViewStubFragment
import com.torratix.ecr.hostActivity
import com.torratix.ecr.views.ConfirmDeleteDialog
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecrmodel.config.entities.PaymentMethod
import kotlinx.android.synthetic.main.fragment_settings_payment_methods.*

open class PaymentMethodsFragment : BaseViewStubFragment(), PaymentMethodDialogDelegate {
    var isBlocked = false
    override fun getViewStubLayoutResource(): Int = R.layout.fragment_settings_payment_methods

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The drawer stays locked while this settings screen is shown.
        hostActivity().mainDrawer.configure(MainDrawer.Behavior.LOCKED)

        dataTablePaymentMethods.ecrModel = ecrModel
        // Without read permission, the table gets no view model.
        if (ecrModel.userService.currentUserHasPermission("READ_PAYMENT_METHOD")) {
            dataTablePaymentMethods.setViewModel(PaymentMethodsViewModel(ecrModel), this)
        }
        initHideFloatingButtonOnScrollDown()

        // Without write permission, no row actions are set and show() is never called on the
        // create button.
        if (ecrModel.userService.currentUserHasPermission("WRITE_PAYMENT_METHOD")) {
            setupActionButtons()
        }
    }

    open fun setupActionButtons() {
        // Without a fragment manager, no edit, default, delete or create actions are wired.
        val safeFragmentManager = fragmentManager ?: return

        setupEditAction(safeFragmentManager)
        setupSetAsDefaultAction()
        setupDeleteAction()
        setupCreatePaymentButton(safeFragmentManager)
    }

    open fun setupDeleteAction() {
        dataTablePaymentMethods.deleteAction = setDeleteAction@{ _, paymentMethod ->
            if (isBlocked) return@setDeleteAction

            val actionsUsingPaymentMethod =
                paymentMethod?.id?.let { ecrModel.actionProvider.findActionByPaymentMethodId(it) }
            // Any non-null lookup result counts as "in use". Deletion then only shows a warning,
            // and no confirmation dialog is opened.
            val paymentMethodIsUsedByAction = actionsUsingPaymentMethod != null
            if (paymentMethodIsUsedByAction) {
                val safeContext = context ?: return@setDeleteAction
                Snack.build(safeContext)
                    .setText(safeContext.getString(R.string.msg_payment_method_has_related_action))
                    .setBackgroundColor(Snack.COLOR_WARNING)
                    .show()
            } else {
                val safeContext = context ?: return@setDeleteAction
                val dialog = ConfirmDeleteDialog(safeContext).apply {
                    setMessage(
                        getString(
                            R.string.settings_payment_method_confirmation_dialog_msg,
                            paymentMethod.name
                        )
                    )
                    onConfirm = {
                        deletePaymentMethod(paymentMethod)
                        // The table is invalidated as soon as the user confirms, without waiting
                        // for the delete callback. The completion path invalidates it again later.
                        dataTablePaymentMethods.invalidate()
                    }
                }
                dialog.show()
            }
        }
    }

    open fun setupEditAction(safeFragmentManager: FragmentManager) {
        dataTablePaymentMethods.primaryAction = setPrimaryAction@{ _, paymentMethod ->
            if (isBlocked) return@setPrimaryAction

            // Unlike the create button, this passes the tapped row's method along with false.
            val dialogFragment = PaymentMethodDialogFragment(
                false,
                paymentMethod
            )
            dialogFragment.show(
                safeFragmentManager,
                "PaymentMethodsFragmentPaymentMethodDialog"
            )
            // The target fragment links the dialog back to this fragment, which implements
            // PaymentMethodDialogDelegate.
            dialogFragment.setTargetFragment(
                this@PaymentMethodsFragment,
                0
            )
        }
    }

    open fun setupSetAsDefaultAction() {
        dataTablePaymentMethods.setAsDefaultAction = setSetAsDefaultAction@{ _, paymentMethod ->
            if (isBlocked) return@setSetAsDefaultAction

            val paymentMethodUniqueId = paymentMethod?.id
            val paymentMethodName = paymentMethod?.name

            // Both id and name are required, because the name also appears in the success message.
            if (paymentMethodUniqueId.isNullOrEmpty() || paymentMethodName.isNullOrEmpty()) {
                val safeContext = this.context ?: return@setSetAsDefaultAction
                Snack.build(safeContext)
                    .setText(getString(R.string.error_set_as_default))
                    .setBackgroundColor(Snack.COLOR_ERROR)
                    .show()
            } else {
                // From here until the callback, isBlocked makes edit, delete and set-as-default
                // taps return early.
                showSavingProgressBar()
                ecrModel.configService.config.paymentMethods.updateDefaultPaymentMethod(
                    paymentMethodUniqueId,
                    paymentMethodName,
                    true
                ) { _, error ->
                    hideSavingProgressBar()

                    // The save callback may run off the main thread, so all view and snack work
                    // below is posted through runOnUiThread.
                    if (error != null) {
                        Log.e(
                            TAG,
                            "Error when trying to save default payment method: ${error.message}"
                        )

                        // If the activity is gone, the error is only logged and no snack is shown.
                        activity?.runOnUiThread {
                            val safeContext = this.context ?: return@runOnUiThread
                            Snack.build(safeContext)
                                .setText(getString(R.string.error_set_as_default))
                                .setBackgroundColor(Snack.COLOR_ERROR)
                                .show()
                        }
                    } else {
                        activity?.runOnUiThread {
                            dataTablePaymentMethods.invalidate()
                            val safeContext = this.context ?: return@runOnUiThread
                            Snack.build(safeContext)
                                .setText(
                                    getString(
                                        R.string.payment_method_saved_as_default,
                                        paymentMethodName
                                    )
                                )
                                .setBackgroundColor(Snack.COLOR_SUCCESS)
                                .show()
                        }
                    }
                }
            }
        }
    }

    open fun setupCreatePaymentButton(safeFragmentManager: FragmentManager) {
        with(createNewPaymentMethodFab) {
            show()
            setOnClickListener {
                val dialogFragment = PaymentMethodDialogFragment()
                dialogFragment.show(
                    safeFragmentManager,
                    "PaymentMethodsFragmentPaymentMethodDialog"
                )
                dialogFragment.setTargetFragment(
                    this@PaymentMethodsFragment,
                    0
                )
            }
        }
    }

    override fun onPaymentMethodDialogComplete(
        error: Error?,
        message: String,
        baseDialog: BaseDialogFragment?
    ) {
        val safeContext = context
        if (error == null) {
            accessView {
                dataTablePaymentMethods.invalidate()
            }
            safeContext?.run {
                Snack.build(this)
                    .setText(message)
                    .setBackgroundColor(Snack.COLOR_SUCCESS)
                    .show()
            }
        } else {
            safeContext?.run {
                // When a dialog is given, the error snack is attached to that dialog's window so
                // it appears above the dialog. A null baseDialog falls back to the plain context.
                Snack.build(this, baseDialog?.dialog?.window)
                    .setText(error.message.toString())
                    .setBackgroundColor(Snack.COLOR_ERROR)
                    .show()
            }
        }

        accessView {
            dataTablePaymentMethods.invalidate()
        }
    }

    open fun deletePaymentMethod(paymentMethod: PaymentMethod?) {
        showSavingProgressBar()
        val paymentMethodName = paymentMethod?.name

        val uniqueId = paymentMethod?.id ?: return
        ecrModel.configService.config.paymentMethods.deletePaymentMethod(uniqueId) { _, error ->
            hideSavingProgressBar()

            error?.let { Log.e(TAG, "error when deleting payment method: $it") }
            // A message is built only while a context exists. If the fragment is detached, the
            // completion handler is never called and the table is not refreshed.
            context?.getString(R.string.payment_method_deleted, paymentMethodName)?.let {
                // The delete result reuses the dialog completion path. With baseDialog null, any
                // error snack uses the default window.
                onPaymentMethodDialogComplete(error = error as Error?, message = it, baseDialog = null)
            }
        }
    }

    private fun initHideFloatingButtonOnScrollDown() {
        // Reaching the bottom hides the create button so it does not cover the last rows. Any
        // upward scroll brings it back.
        dataTablePaymentMethods.addOnScrolledToBottomCallback { isBottomReached, _ ->
            if (isBottomReached && createNewPaymentMethodFab.isOrWillBeShown) {
                createNewPaymentMethodFab?.hide()
            }
        }

        dataTablePaymentMethods.addOnScrollUpCallback { _, _ ->
            if (createNewPaymentMethodFab.isOrWillBeHidden) {
                createNewPaymentMethodFab?.show()
            }
        }
    }

    companion object {
        const val TAG = "PaymentMethodsFragment"
    }

    protected fun showSavingProgressBar() {
        // The flag flips before the UI post, so row actions tapped while the progress views are
        // still appearing are already ignored. Only hideSavingProgressBar clears it.
        isBlocked = true
        activity?.runOnUiThread {
            progressSaving?.visibility = View.VISIBLE
            progressBarSavingText?.visibility = View.VISIBLE
            progressBarSaving?.visibility = View.VISIBLE
        }
    }

    fun hideSavingProgressBar() {
        isBlocked = false
        activity?.runOnUiThread {
            progressSaving?.visibility = View.GONE
            progressBarSavingText?.visibility = View.GONE
            progressBarSaving?.visibility = View.GONE
        }
    }
}
