/*
 * Shows open parked receipts in a data table and passes the user's choice back through local
 * broadcasts and navigation. onViewCreated sets up the table. It hands the table the model, a view
 * model and a price formatter, plus callbacks for select, add to table, delete and print.
 * Selecting a row or pressing the create button sends ACTION_ORDER_SELECTED and only then
 * navigates up. The intent carries the receipt id as hex, or no id for a new receipt. Deleting
 * asks for confirmation first, then discards the receipt, shows a snack and redraws the table.
 */
package com.torratix.ecr.screenParkedReceipts

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.navigation.findNavController
import androidx.navigation.fragment.findNavController as findFragmentNavController

import com.torratix.ecr.MainActivity
import com.torratix.ecr.MainDrawer
import com.torratix.ecr.Navigable
import com.torratix.ecr.R
import com.torratix.ecr.fragments.BaseFragment
import com.torratix.ecr.hostActivity
import com.torratix.ecr.print.PrintingBroadcasts
import com.torratix.ecr.screenCashRegister.cashRegister.CashRegisterFragmentDirections
import com.torratix.ecr.views.ConfirmDeleteDialog
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.entity.receipt.ReceiptEntity
import com.torratix.ecrmodel.user.AppPermission
import com.torratix.ecrmodel.utils.Const
import com.google.android.material.floatingactionbutton.FloatingActionButton

class ParkedReceiptsFragment: BaseFragment(), Navigable {
    object Broadcasts {
        const val EXTRA_TABLE_ID = "com.torratix.ecr.EXTRA_TABLE_ID"
        const val EXTRA_REMOVED_ORDER_IDS = "com.torratix.ecr.EXTRA_REMOVED_ORDER_IDS"

        const val ACTION_ORDER_SELECTED = "com.torratix.ecr.PARKED_RECEIPTS_ORDER_SELECTED"
        /**
         * Holds the receipt id as a hex string; it is left out when a new receipt is requested or
         * the chosen receipt has no id.
         */
        const val EXTRA_RECEIPT_IDENTIFIER = "com.torratix.ecr.PARKED_RECEIPTS_RECEIPT_IDENTIFIER"
    }

    companion object {
        const val TAG = "ParkedReceiptsFragment"
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_parked_receipts, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Without this permission the create button is hidden, so only existing rows can be chosen
        // here.
        if (!ecrModel.userService.currentUserHasPermission(AppPermission.CREATE_EDIT_RECEIPT)) {
            view.findViewById<FloatingActionButton>(R.id.createNewReceipt).visibility =
                View.GONE
        }

        view.findViewById<ParkedReceiptsDataTable>(R.id.dataTableParkedReceipts)
            .ecrModel = this.ecrModel
        // Training receipts are listed only when both flags are true; otherwise the view model's
        // default ORDER type is used.
        if (ecrModel.receiptProvider.shouldUseTrainingSequenceNumbers && ecrModel.settingsProvider.trainingMode) {
            view.findViewById<ParkedReceiptsDataTable>(R.id.dataTableParkedReceipts).setViewModel(
                ParkedReceiptsViewModel(ReceiptEntity.Companion.ReceiptType.TRAINING.name),
                this
            )
        } else {
            view.findViewById<ParkedReceiptsDataTable>(R.id.dataTableParkedReceipts).setViewModel(
                ParkedReceiptsViewModel(),
                this
            )
        }
        view.findViewById<ParkedReceiptsDataTable>(R.id.dataTableParkedReceipts).priceFormatter = priceFormatter

        // A row tap announces the chosen receipt, then returns to the previous screen.
        view.findViewById<ParkedReceiptsDataTable>(R.id.dataTableParkedReceipts).primaryAction =
            { _, entity ->
                selectOrder(entity)

                view.findNavController().navigateUp()
            }

        view.findViewById<FloatingActionButton>(R.id.createNewReceipt).setOnClickListener {
            selectOrder(null)

            it.findNavController().navigateUp()
        }

        // Navigates up first, then to the parked-receipts destination, passing the receipt id as
        // hex in orderId, or null when the entity has no id.
        view.findViewById<ParkedReceiptsDataTable>(R.id.dataTableParkedReceipts).addToTableAction =
            { _, entity ->
                val directions = CashRegisterFragmentDirections.calculatorToParkedReceipts().apply {
                    orderId = entity._id?.toHexString()
                }
                view.findNavController().run {
                    navigateUp()
                    navigate(directions)
                }
            }
        view.findViewById<ParkedReceiptsDataTable>(R.id.dataTableParkedReceipts).deleteAction =
            { _, entity ->
                cancelOrder(entity)
            }
        view.findViewById<ParkedReceiptsDataTable>(R.id.dataTableParkedReceipts).printCopy7Pay =
            { _, entity ->
                print7PayFailedOrder(entity)
            }

        // The drawer stays locked while this screen is shown.
        hostActivity().mainDrawer.configure(MainDrawer.Behavior.LOCKED)
    }

    private fun print7PayFailedOrder(receipt: ReceiptEntity?) {
        // Receipts without an id are ignored; the currency code falls back to the euro code when
        // the receipt has none.
        val id = receipt?._id ?: return
        requireContext().let {
            (activity as? MainActivity)?.registerPrintReceiver()
            PrintingBroadcasts
                .print7PayFailedReceipt(
                    it, id, receipt.currencyUsedCode ?: Const.Currencies.EURO.code
                )
        }
    }

    private fun cancelOrder(receipt: ReceiptEntity?) {
        // Does nothing without an id or context; discarding waits for the dialog's confirm.
        val orderId = receipt?._id ?: return
        context?.run {
            ConfirmDeleteDialog(this)
                .apply {
                    onConfirm = { discardOrder(orderId) }
                }
                .show()
        }
    }

    private fun discardOrder(orderId: EntityId) {
        context?.run {
            // Discards first, then shows the success snack, then asks the table to redraw.
            ecrModel.receiptProvider.discard(orderId)

            val msg = getString(R.string.order_canceled) ?: ""
            Snack
                .build(this)
                .setText(msg)
                .setBackgroundColor(Snack.COLOR_SUCCESS)
                .show()

            view?.findViewById<ParkedReceiptsDataTable>(R.id.dataTableParkedReceipts)?.invalidate()
        }
    }

    private fun selectOrder(receipt: ReceiptEntity?) {
        context?.run {
            val intent = Intent(Broadcasts.ACTION_ORDER_SELECTED)
            intent.addCategory("com.torratix.ecr.ORDER")
            // A null receipt, as sent by the create button, yields a broadcast with no identifier
            // extra.
            if (receipt != null) {
                receipt._id?.let {
                    intent.putExtra(Broadcasts.EXTRA_RECEIPT_IDENTIFIER, it.toHexString())
                }
            }
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
        }
    }

    /**
     * Returns quietly when the view is not created yet or the table is not found.
     */
    fun invalidateDataTable() {
        val dataTable: ParkedReceiptsDataTable = view?.findViewById(R.id.dataTableParkedReceipts) ?: return
        dataTable.invalidate()
    }

    override fun navigateTo(path: List<String>, args: Bundle?, animated: Boolean) {
        // first() throws on an empty path; only "cash_register" is handled and other paths are
        // ignored.
        when (path.first()) {
            "cash_register" -> findFragmentNavController().navigateUp()
        }
    }
}
