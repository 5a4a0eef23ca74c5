/*
 * Builds the paged stream of messages for the notification table from optional BSON filter and
 * sort documents, defaulting to non-deleted messages sorted newest first. The init block creates
 * the data source factory before handing it to LivePagedListBuilder, which fetches pages of ten on
 * a fixed thread pool shared by every instance of this class.
 */
package com.torratix.ecr.notificationMessages

import androidx.lifecycle.LiveData
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList
import com.torratix.ecr.views.datatable.DataTableViewModel
import com.torratix.ecrmodel.entity.messages.MessageEntity
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.bson.Document

class MessageNotificationsViewModel(
    filter: Document? = null,
    sort: Document? = null
):  DataTableViewModel<MessageEntity>() {

    override val dataSourceFactory: MessageNotificationsDataSourceFactory
    override val liveData: LiveData<PagedList<MessageEntity>>

    init {
        // By default show only messages that are not marked as deleted
        val finalFilter = filter ?: Document().append("\$or", arrayListOf(Document("deleted", false), Document("deleted", Document("\$exists", false))))
        // In BSON sort documents -1 means descending, so the newest date comes first.
        val finalSort = sort ?: Document().append("date", -1)
        dataSourceFactory = MessageNotificationsDataSourceFactory(finalFilter, finalSort)
        // With placeholders disabled, the list only grows as each page of ten is loaded.
        val config = PagedList.Config.Builder()
            .setEnablePlaceholders(false)
            .setPageSize(10)
            .build()
        val builder = LivePagedListBuilder(dataSourceFactory, config)
        // Page loads run on a shared pool of five threads instead of the paging default executor.
        liveData = builder.setFetchExecutor(executor).build()
    }

    /**
     * order follows the BSON convention of the default sort: 1 sorts oldest first and -1 newest
     * first.
     */
    fun sortByDate(order: Int) {
        sort(Document("date", order))
    }

    companion object {
        private val executor: ExecutorService = Executors.newFixedThreadPool(5)
    }
}
