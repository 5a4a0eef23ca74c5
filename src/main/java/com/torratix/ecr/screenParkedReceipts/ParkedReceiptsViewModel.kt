/*
 * Builds the paged query behind the parked-receipts table. It selects open, non-discarded receipts
 * that either have the given receiptType, or ORDER when none is given, or have no receiptType
 * field at all. Results are sorted newest first. Pages of 10 without placeholders are fetched on a
 * five-thread pool shared by all instances, and the sort helpers pass a one-field sort document to
 * the base class.
 */
package com.torratix.ecr.screenParkedReceipts

import androidx.lifecycle.LiveData
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList

import com.torratix.ecr.views.datatable.DataTableViewModel
import com.torratix.ecrmodel.entity.receipt.ReceiptDataSourceFactory
import com.torratix.ecrmodel.entity.receipt.ReceiptEntity

import java.util.concurrent.Executors

import org.bson.Document

class ParkedReceiptsViewModel(receiptTypeName: String? = null) :
    DataTableViewModel<ReceiptEntity>() {

    override val dataSourceFactory: ReceiptDataSourceFactory
    override val liveData: LiveData<PagedList<ReceiptEntity>>

    init {
        val filterState =
            Document("closed", false)
                .append("discarded", false)

        val filterReceiptType =
            arrayListOf(
                Document("receiptType", receiptTypeName ?: ReceiptEntity.Companion.ReceiptType.ORDER.name),
                Document("receiptType", Document("\$exists", false))
            )

        // append changes filterState in place, so filter is {closed:false, discarded:false,
        // $or:[{receiptType:T},{receiptType:{$exists:false}}]}.
        val filter = filterState.append("\$or", filterReceiptType)

        val sorting =
            Document("createdAt", -1)

        dataSourceFactory = ReceiptDataSourceFactory(filter, sorting)

        liveData = LivePagedListBuilder(dataSourceFactory, PagedList.Config.Builder()
            .setEnablePlaceholders(false)
            .setPageSize(10)
            .build())
            .setFetchExecutor(fetchExecutor)
            .build()
    }

    /**
     * order is passed through unchanged; in a Mongo sort document 1 means ascending and -1
     * descending.
     */
    fun sortByOpenReceiptNumber(order: Int) {
        sort(Document("openReceiptNumber", order))
    }

    fun sortByCreatedAt(order: Int) {
        sort(Document("createdAt", order))
    }

    companion object {
        // One pool for every instance, so opening the screen again adds no threads.
        private val fetchExecutor = Executors.newFixedThreadPool(5)
    }

}
