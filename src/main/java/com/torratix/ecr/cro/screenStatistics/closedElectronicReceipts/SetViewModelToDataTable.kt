/*
 * Builds a ClosedReceiptsViewModel for the given BSON filter and shows it in the fragment's
 * closed-receipts table. The view model is built in the caller's coroutine context. Table binding,
 * the data update and loading removal run on the main dispatcher. After the first load, one MER
 * status refresh is scheduled.
 */
package com.torratix.ecr.cro.screenStatistics.closedElectronicReceipts

import android.util.Log
import androidx.lifecycle.lifecycleScope
import com.torratix.ecr.screenStatistics.closedReceipts.ClosedReceiptsViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.bson.Document

suspend fun setViewModelToDataTable(
    filter: Document,
    fragment: ClosedElectronicReceiptsFragmentCro,
    lifeCycle: ClosedElectronicReceiptsFragmentCro,
) {
    Log.d("ClosedElectronicReceipts", "init ClosedReceiptsViewModel")
    val closedReceiptsViewModel = ClosedReceiptsViewModel(filter)

    Log.d("ClosedElectronicReceipts", "loaded, now show it")
    // Because this runs in lifecycleScope, these UI steps are cancelled if the fragment's
    // lifecycle is destroyed first.
    fragment.lifecycleScope.launch(Dispatchers.Main){
        Log.d("ClosedElectronicReceipts", "loaded, set to datatable")
            fragment.closedReceiptsDataTable.setViewModel(closedReceiptsViewModel, lifeCycle)
            fragment.updateData()
            fragment.removeLoading()
            // The flag is set before posting, so repeated loads schedule at most one initial
            // refresh. If the view is null, the refresh is skipped and never retried.
            if (!fragment.didInitialMerRefresh && !fragment.isRefreshingMerStatuses) {
                fragment.didInitialMerRefresh = true
                fragment.view?.post {
                    fragment.refreshMerStatusesForFilteredReceiptsOnInit()
                }
            }
    }
}
