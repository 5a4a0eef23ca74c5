/*
 * Hosts two child panes in one full-screen dialog and wires them to each other: the
 * available-goods pane loads the original receipt's lines and passes picked lines to the
 * return-order pane, which reads the original receipt and its discounts back through
 * AvailableGoodsListener. Each pane is looked up by tag before it is created, and each add runs at
 * once so the panes are attached before they are wired together. The presenter only supplies the
 * return-order pane. While the dialog is resumed, a local broadcast receiver waits for the close
 * action, dismisses the dialog and, after a refund, asks the closed receipts list to refresh.
 */
package com.torratix.ecr.screenStatistics.returnGoods

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.torratix.ecr.R
import com.torratix.ecr.extensions.setWindowAppearance
import com.torratix.ecr.fragments.BaseDialogFragment
import com.torratix.ecr.listeners.AddReceiptLineSelectionListener
import com.torratix.ecr.screenStatistics.closedReceipts.ClosedReceiptsFragment
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.entity.receipt.ReceiptEntity
import com.google.android.material.textview.MaterialTextView
import java.math.BigDecimal

/**
 * Dialog for returning goods of a closed receipt: the goods still available for return on one
 * side, the return receipt being built on the other. The original receipt id comes in the
 * arguments under [ClosedReceiptsFragment.KEY_RECEIPT_ID].
 */
open class ReturnGoods : BaseDialogFragment(), ReturnGoodsView.BaseFragment {

    /**
     * Fragment tags of the two panes; onCreateView looks them up first so panes restored after
     * recreation are reused, not added twice.
     */
    companion object {
        const val AVAILABLE_GOODS = "availableGoods"
        const val RETURN_ORDER = "returnOrder"

        const val TAG = "ReturnGoodsDialog"
    }

    /**
     * Created in onCreate only if setPresenter has not set it already, so a presenter injected
     * before onCreate is kept.
     */
    private lateinit var presenter: ReturnGoodsPresenter.BaseFragment

    /**
     * Read from the arguments in onCreate; if the argument is missing or is not an EntityId, this
     * stays null and the available-goods pane is never given a receipt to load.
     */
    private var receiptId: EntityId? = null

    /**
     * The return order pane's close (after the refund, or its Cancel) dismisses the dialog; after a
     * refund it also tells the closed receipts list to reload, so the return receipt shows.
     */
    private val dismissListener = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // A missing extra counts as false, so a plain cancel dismisses the dialog without
            // reloading the list; the refresh also needs a non-null context to reach
            // LocalBroadcastManager.
            if (intent?.getBooleanExtra("com.torratix.ecr.EXTRA_GOODS_RETURNED", false) == true && context != null) {
                LocalBroadcastManager.getInstance(context).sendBroadcast(Intent(ClosedReceiptsFragment.Broadcasts.ACTION_UPDATE)
                    .addCategory(ClosedReceiptsFragment.Broadcasts.CATEGORY_CLOSED_RECEIPTS)
                    .putExtra(ClosedReceiptsFragment.Broadcasts.EXTRA_REFRESH_DATATABLE, true))
            }
            // Runs on every close broadcast, whatever the extra says.
            dismiss()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!this::presenter.isInitialized) {
            presenter = createPresenter()
        }
        // The as? cast yields null instead of throwing when the argument is absent or of another
        // type.
        receiptId = arguments?.get(ClosedReceiptsFragment.KEY_RECEIPT_ID) as? EntityId
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        setWindowAppearance()
        val view = inflater.inflate(R.layout.container_double_content, container, false)
        view.findViewById<MaterialTextView>(R.id.order_text_title).text = context?.getString(R.string.closed_receipt_return_goods)

        // After recreation the child fragment manager restores this pane itself, so a new one is
        // made only when the tag finds nothing.
        var availableGoodsFragment = childFragmentManager.findFragmentByTag(AVAILABLE_GOODS)
        if (availableGoodsFragment == null) {
            availableGoodsFragment = AvailableGoodsFragment()
            childFragmentManager.beginTransaction().let { ft ->
                ft.add(R.id.firstContentContainer, availableGoodsFragment, AVAILABLE_GOODS)
                ft.commit()
                // Runs the add now instead of later, so the pane is attached before the listeners
                // are wired and setAvailableGoods is called below.
                childFragmentManager.executePendingTransactions()
            }
        }

        var returnOrderFragment = childFragmentManager.findFragmentByTag(RETURN_ORDER)
        if (returnOrderFragment == null) {
            // The presenter returns a new instance on each call, but it is only asked when no pane
            // with this tag exists.
            returnOrderFragment = presenter.getReturnGoodsOrderFragment()
            childFragmentManager.beginTransaction().let { ft ->
                ft.add(R.id.secondContentContainer, returnOrderFragment, RETURN_ORDER)
                ft.commit()
                childFragmentManager.executePendingTransactions()
            }
        }

        // Lines picked on the available side go to the return receipt, which reads the original
        // receipt and its discounts back through the listener.
        (returnOrderFragment as ReturnGoodsOrderFragment).availableGoodsListener = availableGoodsFragment as AvailableGoodsListener
        (availableGoodsFragment as AvailableGoodsFragment).returnGoodsListener = returnOrderFragment as AddReceiptLineSelectionListener
        // Runs on every onCreateView, including after recreation, so the available goods are
        // loaded again for the same receipt.
        receiptId?.let { availableGoodsFragment.setAvailableGoods(it) }

        return view
    }

    override fun onStart() {
        super.onStart()
        // Full screen without the window background, like the other two-pane dialogs.
        dialog?.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        dialog?.window?.setBackgroundDrawable(null)
    }

    override fun onResume() {
        super.onResume()
        // Registration is limited to the resumed state, and LocalBroadcastManager does not queue
        // broadcasts, so a close sent while the dialog is paused never reaches it.
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(dismissListener,
            IntentFilter("com.torratix.ecr.ACTION_CLOSE_RETURN_GOODS").apply { addCategory("com.torratix.ecr.CATEGORY_RETURN_GOODS") })
    }

    override fun onPause() {
        // Unregisters before super.onPause, the mirror of registering after super.onResume.
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(dismissListener)
        super.onPause()
    }

    /**
     * If this is called before onCreate, onCreate keeps this presenter and does not create its
     * own.
     */
    override fun setPresenter(presenter: ReturnGoodsPresenter.BaseFragment) {
        this.presenter = presenter
    }

    /**
     * Passes this dialog to the presenter as its view.
     */
    override fun createPresenter(): ReturnGoodsPresenter.BaseFragment = ReturnGoodsPresenterImpl(this)

    /**
     * Implemented by the pane showing the goods of the original receipt still available for
     * return; gives the return receipt access to the original receipt and its discounts.
     */
    interface AvailableGoodsListener : AddReceiptLineSelectionListener {
        // Called from onCreateView with the receipt id taken from the arguments.
        fun setAvailableGoods(receiptId: EntityId)
        fun getOriginalPercentageReceiptDiscount(): BigDecimal
        fun getOriginalAmountDiscount(): BigDecimal
        fun getOriginalReceipt(): ReceiptEntity?
    }
}
