/*
 * Supplies the statistics screen's tabs. Each add method creates one tab fragment the first time
 * it is needed, keeps it in a field, and appends a TabScreen with a localized title and a fixed
 * key to the list the caller passes in. Whether a fragment is created depends on user permissions
 * and, for electronic receipts, on the company's VAT-payer flag. The proforma method adds no tab.
 * Because fragments are kept in fields, a repeated call reuses the same instance instead of
 * building a new one. onDestroy clears the cached receipt, shift-report and price-change
 * fragments.
 */
package com.torratix.ecr.cro.screenStatistics

import com.torratix.ecr.R
import com.torratix.ecr.cro.screenStatistics.closedElectronicReceipts.ClosedElectronicReceiptsFragmentCro
import com.torratix.ecr.cro.screenStatistics.closedReceipts.ClosedReceiptsFragmentCro
import com.torratix.ecr.cro.screenStatistics.priceChangeOverview.PriceChangeOverviewFragmentCro
import com.torratix.ecr.cro.screenStatistics.shiftReport.ShiftReportFragmentCro
import com.torratix.ecr.screenStatistics.StatisticsFragment
import com.torratix.ecr.screenStatistics.StatisticsFragmentPresenter
import com.torratix.ecr.views.tabScreen.TabScreen
import com.torratix.ecrmodel.user.AppPermission

class StatisticsFragmentCro : StatisticsFragment() {

    private var closedReceiptFragment: ClosedReceiptsFragmentCro? = null
    private var closedElectronicReceiptFragment: ClosedElectronicReceiptsFragmentCro? = null
    private var shiftReportFragment: ShiftReportFragmentCro? = null
    private var priceChangeOverviewFragment: PriceChangeOverviewFragmentCro? = null


    override fun createPresenter(): StatisticsFragmentPresenter = StatisticsFragmentPresenterCroImpl(this)

    override fun addClosedReceiptsFragment(arrayListOfScreens: ArrayList<TabScreen>) {
        // The permission is checked only while no fragment is cached. Once the fragment exists,
        // later calls append it without checking again. Without the permission the field stays
        // null, so the ?.apply below adds nothing.
        if (closedReceiptFragment == null &&
            ecrModel.userService.currentUserHasPermission(AppPermission.READ_RECEIPT)
        ) {
            closedReceiptFragment = ClosedReceiptsFragmentCro()
        }
        closedReceiptFragment?.apply {
            arrayListOfScreens.add(
                TabScreen(this, this@StatisticsFragmentCro.getString(R.string.closed_receipts_tab), "closed_receipts")
            )
        }
    }

    override fun addClosedElectronicReceiptsFragment(arrayListOfScreens: ArrayList<TabScreen>) {
        // A null isVatPayer does not equal true. An unknown flag therefore counts as not a VAT
        // payer, and the electronic receipts tab stays hidden.
        val isVatPayer = (ecrModel.configService.config.company.isVatPayer == true)
        if (closedElectronicReceiptFragment == null &&
            ecrModel.userService.currentUserHasPermission(AppPermission.READ_RECEIPT) && isVatPayer
        ) {
            closedElectronicReceiptFragment = ClosedElectronicReceiptsFragmentCro()
        }
        closedElectronicReceiptFragment?.apply {
            arrayListOfScreens.add(
                TabScreen(this, this@StatisticsFragmentCro.getString(R.string.lbl_electronic_receipt), "closed_electronic_receipts")
            )
        }
    }

    /**
     * The body is empty, so this screen never adds a proforma tab.
     */
    override fun addProformaFragment(arrayListOfScreens: ArrayList<TabScreen>) {
    }

    override fun addShiftReportFragment(arrayListOfScreens: ArrayList<TabScreen>) {
        // Unlike the receipt tabs, this check passes a plain string instead of an AppPermission
        // value.
        if (shiftReportFragment == null &&
            ecrModel.userService.currentUserHasPermission("READ_REPORTS")
        ) {
            shiftReportFragment = ShiftReportFragmentCro()
        }
        shiftReportFragment?.apply {
            arrayListOfScreens.add(TabScreen(this, this@StatisticsFragmentCro.getString(R.string.shift_summary_tab), "shift_summary"))
        }
    }

    override fun addPriceChangeFragment(arrayListOfScreens: ArrayList<TabScreen>) {
        // There is no permission check here, so the price-change tab is created and added for
        // every user.
        if (priceChangeOverviewFragment == null) {
            priceChangeOverviewFragment = PriceChangeOverviewFragmentCro()
        }
        priceChangeOverviewFragment?.apply {
            arrayListOfScreens.add(
                TabScreen(this, this@StatisticsFragmentCro.getString(R.string.price_change_overview), "price_change")
            )
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        closedReceiptFragment = null
        shiftReportFragment = null
        priceChangeOverviewFragment = null
    }
}
