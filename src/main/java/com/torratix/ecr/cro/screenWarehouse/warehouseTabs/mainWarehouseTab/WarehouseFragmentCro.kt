/*
 * Supplies the products and operations tabs for the warehouse screen by overriding the base
 * fragment's two tab factories. Each factory creates its tab fragment on the first call and keeps
 * it in a field. Every later call wraps that same instance in a new TabScreen. Either factory
 * returns null when no context is attached.
 */
package com.torratix.ecr.cro.screenWarehouse.warehouseTabs.mainWarehouseTab

import com.torratix.ecr.Application
import com.torratix.ecr.R
import com.torratix.ecr.cro.screenWarehouse.warehouseTabs.operations.WarehouseOperationsTabFragmentCro
import com.torratix.ecr.cro.screenWarehouse.warehouseTabs.products.WarehouseProductsTabFragmentCro
import com.torratix.ecr.screenWarehouse.warehouseTabs.mainWarehouseTab.WarehouseFragment
import com.torratix.ecr.views.tabScreen.TabScreen

class WarehouseFragmentCro : WarehouseFragment() {
    /**
     * These fragments are created lazily and reused, so repeated tab lookups hand out the same
     * child fragment.
     */
    private var operationsTabFragmentCro: WarehouseOperationsTabFragmentCro? = null
    private var warehouseProductsTabFragmentCro: WarehouseProductsTabFragmentCro? = null
    override fun getWarehouseProductsTabScreen(): TabScreen? {
        if (warehouseProductsTabFragmentCro == null) {
            warehouseProductsTabFragmentCro = WarehouseProductsTabFragmentCro()
        }
        // The explicit cast is needed because a mutable property cannot be smart-cast to non-null,
        // even though the check above has just filled it.
        return context?.run {
            TabScreen(
                fragment = warehouseProductsTabFragmentCro as WarehouseProductsTabFragmentCro,
                title = getString(R.string.warehouse_tab_products) ?: return null,
                identifier = "products"
            )
        }
    }

    override fun getWarehouseOperationsTabScreen(): TabScreen? {
        // The tab exists only when a context is attached, its application is the app's
        // Application, and warehouseEnabled is true. Any other case falls through to return null.
        if ((context?.applicationContext as? Application)?.warehouseEnabled == true) {
            if (operationsTabFragmentCro == null) {
                operationsTabFragmentCro = WarehouseOperationsTabFragmentCro()
            }
            return context?.run {
                TabScreen(
                    fragment = operationsTabFragmentCro as WarehouseOperationsTabFragmentCro,
                    title = getString(R.string.warehouse_tab_operations) ?: return null,
                    identifier = "operations"
                )
            }
        }
        return null
    }
}
