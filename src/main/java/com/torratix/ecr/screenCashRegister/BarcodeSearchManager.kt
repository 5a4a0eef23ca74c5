/*
 * Turns hardware barcode scans into order lines on the cash register screen. MainActivity passes
 * each scan to the listener set by setOnScanListener. That listener drops short codes, puts the
 * code into the search view and sends it as a local broadcast. The receiver added by
 * registerReceiver catches the broadcast, looks the product up and, on a single match, builds a
 * Line for the activity's order or volatile-price listener. registerReceiver must run before scans
 * reach the catalog lookup, and unregisterReceiver stops the broadcast and clears the view so that
 * later scans are ignored.
 */
package com.torratix.ecr.screenCashRegister

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import androidx.appcompat.widget.SearchView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.torratix.ecr.Application
import com.torratix.ecr.MainActivity
import com.torratix.ecr.screenCashRegister.model.Line
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.config.entities.VAT
import com.torratix.ecrmodel.entity.catalogItem.ProductCatalogItemEntity
import java.math.BigDecimal

class BarcodeSearchManager(private val context: Context, searchView: View) {

    /**
     * Nullable so that unregisterReceiver can drop it; while it is null every scan returns early.
     */
    private var view: View? = searchView

    var ecrModel: Model = (context.applicationContext as Application).ecrModel

    fun setSearchView(view: View) {
        this.view = view
    }

    /**
     * Reacts only to intents that carry the barcode extra; other intents matching the filter are
     * ignored.
     */
    private val barcodeReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            if (intent != null) {
                val scannedBarcode = intent.getStringExtra("com.torratix.ecr.SEARCH_BARCODE")
                if (scannedBarcode != null) {
                    findProductByBarcode(scannedBarcode)
                    intent.removeExtra("com.torratix.ecr.SEARCH_BARCODE")
                }
            }
        }
    }

    private fun findProductByBarcode(scannedBarcode: String) {
        ecrModel.productProvider.findByBarcode(scannedBarcode) { productEntityList ->
            // Only add the product when the barcode matches exactly one entry
            productEntityList.singleOrNull()?.let { product ->
                addScannedProductToOrder(product)
            }
        }
    }

    /**
     * Builds a one-unit line at the catalog price. VAT ids that the config can't resolve are
     * skipped, and nothing is added if none resolve or if the name or price is null.
     * Volatile-price products go to the product picker listener and all others go straight to the
     * order. The context must be a MainActivity, or the cast throws.
     */
    private fun addScannedProductToOrder(product: ProductCatalogItemEntity) {
        val name = product.name
        val price = product.price
        val vats = mutableListOf<VAT>()
        product.vatIds?.forEach {
            val vat = ecrModel.configService.config.vats.getVat(it)
            if (vat != null)
                vats.add(vat)
        }
        val vatList: List<VAT>? = if (vats.isNotEmpty()) ArrayList<VAT>(vats) else null
        if (name != null && price != null && vatList != null) {
            val line = Line(description = name, quantity = BigDecimal.ONE, rate = price, vats = vatList, product = product)

            if (line.product?.isVolatilePrice == true) {
                (context as MainActivity).productPickerListener?.onAddVolatileLineOnScan(line)
            } else {
                (context as MainActivity).orderFragmentListener?.onAddLine(line)
            }
        }
    }

    companion object {
        const val TAG = "BarcodeSearchManager"
    }

    fun setOnScanListener(hostActivity: MainActivity) {
        hostActivity.registerBarcodeScanListener(object : MainActivity.BarcodeScanListener {
            override fun onBarcodeScan(barcode: String) {
                if (view == null) {
                    return
                }
                // Non-empty codes under 8 characters are dropped: "12345" (5 characters) returns
                // here, while "12345678" (8 characters) goes on. An empty string passes this
                // check.
                if (barcode.isNotEmpty() && barcode.length < 8) {
                    return
                }
                // The view must be a SearchView here, or the cast throws.
                val searchView = view as SearchView
                searchView.requestFocus()
                val intent = Intent("com.torratix.ecr.ACTION_SEARCH_CHANGED").apply {
                    addCategory("com.torratix.ecr.CATEGORY_CASH_REGISTER")
                    putExtra("com.torratix.ecr.SEARCH_BARCODE", barcode)
                }.also {
                    LocalBroadcastManager.getInstance(context)
                        .sendBroadcast(it)
                }
                // Submits the code as the search query, so any query listener on the view also
                // sees the scanned barcode.
                searchView.setQuery(barcode, true)
            }
        })
    }

    fun unregisterReceiver() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(barcodeReceiver)
        view = null
    }

    fun registerReceiver() {
        val searchFilter = IntentFilter("com.torratix.ecr.ACTION_SEARCH_CHANGED")
        searchFilter.addCategory("com.torratix.ecr.CATEGORY_CASH_REGISTER")
        LocalBroadcastManager.getInstance(context).registerReceiver(barcodeReceiver, searchFilter)
    }
}
