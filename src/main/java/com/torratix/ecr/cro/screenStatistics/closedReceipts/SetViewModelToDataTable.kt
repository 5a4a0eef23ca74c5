/*
 * Builds the closed-receipts view model from a filter, narrowed by payment method when one is
 * chosen. It then posts work to the main thread that stores the filter, attaches the model to the
 * data table, refreshes the data and removes the loading indicator.
 */
package com.torratix.ecr.cro.screenStatistics.closedReceipts

import android.util.Log

import androidx.lifecycle.lifecycleScope

import com.torratix.ecr.screenStatistics.closedReceipts.ClosedReceiptsViewModel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.bson.Document

internal suspend fun ClosedReceiptsFragmentCro.setViewModelToDataTable(
    selectedPaymentMethodId: String?,
    baseFilter: Document,
    lifeCycle: ClosedReceiptsFragmentCro
) {
    Log.d("tag", "init ClosedReceiptsViewModel")

    // A null, empty or blank id keeps the base filter as it is; any other id takes the filter from
    // buildNetPaymentMethodFilter.
    val finalFilter = if (!selectedPaymentMethodId.isNullOrBlank()) {
        buildNetPaymentMethodFilter(baseFilter, selectedPaymentMethodId)
    } else {
        baseFilter
    }

    // Create the ViewModel
    val receiptsViewModel = ClosedReceiptsViewModel(finalFilter)
    Log.d("tag", "loaded, now show it")
    // Update UI on the main thread
    lifecycleScope.launch(Dispatchers.Main) {
        // This block runs later on the main thread, and the suspend function returns without
        // waiting for it.
        Log.d("tag", "loaded, set to datatable")
        filter = finalFilter

        // Attach the ViewModel to the data table
        getClosedReceiptsDataTable().setViewModel(receiptsViewModel, lifeCycle)

        // Called only after the view model is attached to the table.
        updateData()

        // Remove loading indicator
        removeLoading()
        Log.d("tag", "loaded, done")
    }
}
