/*
 * Full-screen dialog that shows the original receipt and a new split receipt side by side, each in
 * its own child fragment. onCreate keeps an injected presenter or creates one, reads the receipt
 * id argument and gets the local broadcast manager. onCreateView finds or adds the two tagged
 * child fragments, makes each one the other's listener and loads the original receipt by id. While
 * the dialog is resumed it listens for a local close broadcast. On that broadcast it dismisses
 * itself and tells the target fragment whether the order was canceled.
 */
package com.torratix.ecr.screenCashRegister.splitBill

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.torratix.ecr.R
import com.torratix.ecr.extensions.setWindowAppearance
import com.torratix.ecr.fragments.BaseDialogFragment
import com.torratix.ecr.listeners.AddReceiptLineSelectionListener
import com.torratix.ecr.screenCashRegister.OriginalReceiptFragment
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.entity.receipt.ReceiptEntity
import com.google.android.material.textview.MaterialTextView
import java.math.BigDecimal

/**
 * Dialog to show to users when they want to split the payment of an order.
 * It creates the two data contents and fragments, handles the results while it is shown
 */
open class SplitBill : BaseDialogFragment(), SplitBillView.BaseFragment {

    /**
     * Tags for the two child fragments, which let onCreateView find them again after recreation,
     * plus the argument key that holds the receipt id.
     */
    companion object {
        const val NEW_RECEIPT = "newReceipt"
        const val ORIGINAL_RECEIPT = "originalReceipts"
        const val RECEIPT_ID = "receiptId"

        const val TAG = "SplitBillDialog"
    }

    /**
     * Action, category and extra of the local broadcast that closes the dialog; the extra says
     * whether the order was canceled.
     */
    object Broadcasts {
        const val ACTION_CLOSE_SPLIT_BILL = "com.torratix.ecr.ACTION_CLOSE_SPLIT_BILL"
        const val CATEGORY_SPLIT_BILL = "com.torratix.ecr.CATEGORY_SPLIT_BILL"
        const val EXTRA_CANCELED_ORDER = "com.torratix.ecr.EXTRA_CANCELED_ORDER"
    }

    /**
     * Lateinit, so it is only usable from onCreate onward unless setPresenter ran first.
     */
    private lateinit var presenter: SplitBillPresenter.BaseFragment

    /**
     * Assigned only when a context is present in onCreate; onResume and onPause use it without a
     * check.
     */
    private lateinit var broadcastManager: LocalBroadcastManager
    private var receiptId: EntityId? = null

    /**
     * Dismisses first, then reports to the target fragment; a null intent or a missing extra
     * counts as not canceled.
     */
    private val dismissListener = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            dismiss()
            val orderCanceled = intent?.extras?.getBoolean(Broadcasts.EXTRA_CANCELED_ORDER) ?: false
            (targetFragment as? Delegate)?.updateOrderOnSplitBIllDismiss(orderCanceled)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps a presenter already supplied through setPresenter instead of replacing it.
        if (!this::presenter.isInitialized) {
            presenter = createPresenter()
        }


        unpackArguments()
        context?.let { broadcastManager = LocalBroadcastManager.getInstance(it) }
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        setWindowAppearance()
        val view = inflater.inflate(R.layout.container_double_content, container, false)
        view.findViewById<MaterialTextView>(R.id.order_text_title).text = context?.getString(R.string.order_split_bill)

        // After recreation the child fragment manager has already restored the tagged fragment, so
        // a new one is added only when the tag lookup finds nothing.
        var originalReceiptFragment = childFragmentManager.findFragmentByTag(ORIGINAL_RECEIPT)
        if (originalReceiptFragment == null) {
            originalReceiptFragment = OriginalReceiptFragment()
            childFragmentManager.beginTransaction()?.let {ft ->
                ft.add(R.id.firstContentContainer, originalReceiptFragment, ORIGINAL_RECEIPT)
                ft.commit()
                // Runs the add right away, so the fragment is in place before the wiring that
                // follows.
                childFragmentManager.executePendingTransactions()
            }
        }

        // Once both fragments exist, each becomes the other's listener and the original receipt is
        // loaded from receiptId; the casts throw if a tagged fragment has another type.
        var secondaReceiptFragment = childFragmentManager.findFragmentByTag(NEW_RECEIPT)
        if (secondaReceiptFragment == null) {
            // The presenter's getter builds a new SplitedBillFragment on every read.
            secondaReceiptFragment = presenter.splitedBillFragment
            childFragmentManager.beginTransaction()?.let {ft ->
                ft.add(R.id.secondContentContainer, secondaReceiptFragment, NEW_RECEIPT)
                ft.commit()
                childFragmentManager.executePendingTransactions()
            }
        }

        (secondaReceiptFragment as SplitedBillFragment).originalReceiptListener = originalReceiptFragment as OriginalReceiptListener
        (originalReceiptFragment as OriginalReceiptFragment).newReceiptListener = secondaReceiptFragment as AddReceiptLineSelectionListener
        (originalReceiptFragment as OriginalReceiptListener).setOriginalReceipt(receiptId)

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Applies the top system inset as top padding on the root view, so content starts below
        // the status bar.
        this.view!!.findViewById<ConstraintLayout>(R.id.double_content_container)
                .setOnApplyWindowInsetsListener { _, insets ->
                    view.setPadding(0, insets.systemWindowInsetTop, 0, 0)
                    insets
                }
    }

    override fun onStart() {
        super.onStart()
        // Stretches the dialog window to full screen and removes its default background.
        dialog?.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        dialog?.window?.setBackgroundDrawable(null)
    }

    override fun onResume() {
        super.onResume()
        // The receiver is registered only while the dialog is resumed, so a close broadcast sent
        // while it is paused is not received.
        val intentFilter = IntentFilter(Broadcasts.ACTION_CLOSE_SPLIT_BILL)
        intentFilter.addCategory(Broadcasts.CATEGORY_SPLIT_BILL)
        broadcastManager.registerReceiver(dismissListener, intentFilter)
    }

    override fun onPause() {
        // Unregisters before calling super, mirroring the registration in onResume.
        broadcastManager.unregisterReceiver(dismissListener)
        super.onPause()
    }

    private fun unpackArguments() {
        // A missing argument or one of another type leaves receiptId null, and that null is passed
        // on to setOriginalReceipt.
        receiptId = arguments?.get(RECEIPT_ID) as? EntityId
    }

    /**
     * If called before onCreate, this presenter is kept rather than replaced by createPresenter.
     */
    override fun setPresenter(presenter: SplitBillPresenter.BaseFragment) {
        this.presenter = presenter
    }

    /**
     * Default presenter, used when none was injected before onCreate.
     */
    override fun createPresenter(): SplitBillPresenter.BaseFragment = SplitBillPresenterImpl(this)

    /**
     * Interface to be implemented by the target fragment of the dialog, which receives the result when it is dismissed
     */
    interface Delegate {
        // Callers that omit the flag report an order that was not canceled.
        fun updateOrderOnSplitBIllDismiss(orderCanceled: Boolean = false)
    }

    /**
     * Interface implemented by the fragment showing the original receipt.
     * It gives access to the original receipt and its discount
     * and contains an update function of the original receipt
     */
    interface OriginalReceiptListener : AddReceiptLineSelectionListener {
        val originalReceipt: ReceiptEntity?
        fun setOriginalReceipt(receiptId: EntityId?)
        val originalReceiptDiscount: BigDecimal
        fun updateOriginalReceipt(splitReceiptId: EntityId?)
    }
}
