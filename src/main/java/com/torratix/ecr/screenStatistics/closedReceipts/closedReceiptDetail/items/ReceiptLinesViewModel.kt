/*
 * Exposes one receipt's lines as a paged live list and tracks which lines the user has selected.
 * In init, the data source factory feeds a LivePagedListBuilder whose pages load on a pool shared
 * by every instance. Selection lives in the inherited listSelected and is keyed by
 * originalReceiptLineReference.
 */
package com.torratix.ecr.screenStatistics.closedReceipts.closedReceiptDetail.items

import androidx.lifecycle.LiveData
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList

import com.torratix.ecr.views.datatable.DataTableViewModel
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.entity.receiptline.ReceiptLineDataSourceFactory
import com.torratix.ecrmodel.entity.receiptline.ReceiptLineEntity

import java.util.concurrent.Executors

class ReceiptLinesViewModel(
    receiptId: EntityId
) : DataTableViewModel<ReceiptLineEntity>() {

    override val dataSourceFactory =
        ReceiptLineDataSourceFactory(receiptId)
    override val liveData: LiveData<PagedList<ReceiptLineEntity>>

    init {
        val builder = LivePagedListBuilder(
            dataSourceFactory,
            PagedList.Config.Builder()
                .setEnablePlaceholders(false)
                .setPageSize(10_000)
                .build()
        )

        // Page loads run on this shared five-thread pool instead of the builder's default fetch
        // executor.
        liveData = builder.setFetchExecutor(sharedFetchExecutor).build()
    }

    // Selected lines are matched by their reference to the original line's journal entry item.
    override fun isSelected(entity: ReceiptLineEntity): Boolean =
        listSelected.any { it.originalReceiptLineReference == entity.journalEntryItem?._id }

    /**
     * Searches only the selected lines, so an id that isn't selected returns null.
     */
    override fun getItem(id: EntityId): ReceiptLineEntity? =
        listSelected.find { it.originalReceiptLineReference == id }

    override fun triggerSelectionOfItem(entity: ReceiptLineEntity) {
        // Toggles the line: it removes every selected entry pointing at this line's journal entry
        // item, otherwise it appends the line.
        if (isSelected(entity)) {
            listSelected.removeAll { it.originalReceiptLineReference == entity.journalEntryItem?._id }
        } else {
            listSelected += entity
        }
    }

    companion object {
        /**
         * Held in the companion, so all instances share these five threads.
         */
        private val sharedFetchExecutor = Executors.newFixedThreadPool(5)
    }
}
