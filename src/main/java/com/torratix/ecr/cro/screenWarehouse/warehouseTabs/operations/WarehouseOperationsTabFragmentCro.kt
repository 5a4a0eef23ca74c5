/*
 * Builds the five warehouse operation tabs: incoming receipt, return of incoming receipt,
 * write-off, inventory and transform. Each property getter creates its child fragment on the first
 * read and caches it in a private field. It then returns a fresh TabScreen around that cached
 * fragment, with a localized title and a fixed identifier, or null when no context is attached.
 * onDestroy drops all five caches, so any read after destruction builds new child fragments.
 */
package com.torratix.ecr.cro.screenWarehouse.warehouseTabs.operations

import com.torratix.ecr.R
import com.torratix.ecr.cro.screenWarehouse.inventory.InventoryFragmentCro
import com.torratix.ecr.cro.screenWarehouse.returnincomingreceipt.ReturnIncomingReceiptFragmentCro
import com.torratix.ecr.cro.screenWarehouse.transform.TransformFragmentCro
import com.torratix.ecr.cro.screenWarehouse.warehouseDocument.incomingReceipt.IncomingReceiptFragmentCro
import com.torratix.ecr.cro.screenWarehouse.writeoffgoods.WriteOffGoodsFragmentCro
import com.torratix.ecr.screenWarehouse.warehouseTabs.operations.WarehouseOperationsTabFragment
import com.torratix.ecr.views.tabScreen.TabScreen

class WarehouseOperationsTabFragmentCro : WarehouseOperationsTabFragment() {
    /**
     * These child fragments are null until the matching getter is first read, and become null
     * again after onDestroy.
     */
    private var incomingReceiptFragmentCro: IncomingReceiptFragmentCro? = null
    private var returnIncomingReceiptFragmentCro: ReturnIncomingReceiptFragmentCro? = null
    private var writeOffGoodsFragmentCro: WriteOffGoodsFragmentCro? = null
    private var inventoryFragmentCro: InventoryFragmentCro? = null
    private var transformFragmentCro: TransformFragmentCro? = null

    /**
     * A custom getter is used, so every access builds a new TabScreen while the fragment inside
     * stays the same cached instance.
     */
    override val incomingReceiptTabScreen: TabScreen? get() {
        if (incomingReceiptFragmentCro == null) {
            incomingReceiptFragmentCro = IncomingReceiptFragmentCro()
        }
        // The cast turns the nullable mutable field into a non-null fragment, which Kotlin cannot
        // infer for a var. The check above guarantees it is set.
        return context?.run {
            TabScreen(
                fragment = incomingReceiptFragmentCro as IncomingReceiptFragmentCro,
                title = getString(R.string.incoming_receipt_title) ?: return null,
                identifier = "incoming_receipt"
            )
        }
    }

    /**
     * This follows the same create-once pattern, under the identifier return_incoming_receipt.
     */
    override val returnIncomingReceiptTabScreen: TabScreen? get() {
        if (returnIncomingReceiptFragmentCro == null) {
            returnIncomingReceiptFragmentCro = ReturnIncomingReceiptFragmentCro()
        }
        return context?.run {
            TabScreen(
                fragment = returnIncomingReceiptFragmentCro as ReturnIncomingReceiptFragmentCro,
                title = getString(R.string.return_incoming_receipt_title) ?: return null,
                identifier = "return_incoming_receipt"
            )
        }
    }

    /**
     * The identifier here is write_off_goods, while the title key is write_off_title.
     */
    override val writeOffTabScreen: TabScreen? get() {
        if (writeOffGoodsFragmentCro == null) {
            writeOffGoodsFragmentCro = WriteOffGoodsFragmentCro()
        }
        return context?.run {
            TabScreen(
                fragment = writeOffGoodsFragmentCro as WriteOffGoodsFragmentCro,
                title = getString(R.string.write_off_title) ?: return null,
                identifier = "write_off_goods"
            )
        }
    }

    /**
     * This follows the same create-once pattern, under the identifier inventory.
     */
    override val inventoryTabScreen: TabScreen? get() {
        if (inventoryFragmentCro == null) {
            inventoryFragmentCro = InventoryFragmentCro()
        }
        return context?.run {
            TabScreen(
                fragment = inventoryFragmentCro as InventoryFragmentCro,
                title = getString(R.string.inventory_title) ?: return null,
                identifier = "inventory"
            )
        }
    }


    /**
     * This follows the same create-once pattern, under the identifier transform.
     */
    override val transformTabScreen: TabScreen? get() {
        if (transformFragmentCro == null) {
            transformFragmentCro = TransformFragmentCro()
        }
        return context?.run {
            TabScreen(
                fragment = transformFragmentCro as TransformFragmentCro,
                title = getString(R.string.transform_title) ?: return null,
                identifier = "transform"
            )
        }
    }

    /**
     * super.onDestroy runs first, and then all five caches are cleared. The destroyed fragment
     * keeps no references to its children, and later reads create new ones.
     */
    override fun onDestroy() {
        super.onDestroy()
        incomingReceiptFragmentCro = null
        returnIncomingReceiptFragmentCro = null
        writeOffGoodsFragmentCro = null
        inventoryFragmentCro = null
        transformFragmentCro = null
    }
}
