/*
 * Supplies a paging DataSource of MessageEntity rows, built from a filter and a sort document held
 * by the DataSourceFactory base class.
 */
package com.torratix.ecr.notificationMessages

import androidx.paging.DataSource
import com.torratix.ecrmodel.ModelDataSource
import com.torratix.ecrmodel.entity.DataSourceFactory
import com.torratix.ecrmodel.entity.messages.MessageEntity
import com.torratix.ecrmodel.entity.messages.MessagesAdapter
import org.bson.Document

class MessageNotificationsDataSourceFactory(filter: Document = Document(), sort: Document = Document()) :
    DataSourceFactory<MessageEntity>(filter, sort) {

    override fun create(): DataSource<Int, MessageEntity> {
        // Each create call builds a new ModelDataSource, and every page it fetches runs a separate
        // MessagesAdapter query with the same filter and sort plus that page's offset and limit.
        return ModelDataSource(fetchData = { offset, limit ->
            MessagesAdapter().find(filter, sort, offset, limit).toList() })
    }
}
