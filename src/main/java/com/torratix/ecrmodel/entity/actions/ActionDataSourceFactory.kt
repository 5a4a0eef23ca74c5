/*
 * Creates data sources that page through ActionAdapter.find with the inherited filter and sort. It
 * passes no skip or limit and makes no MongoDBManager.awaitNoReaders call.
 */
package com.torratix.ecrmodel.entity.actions

import androidx.paging.DataSource
import com.torratix.ecrmodel.ModelDataSource
import com.torratix.ecrmodel.entity.DataSourceFactory
import org.bson.Document

class ActionDataSourceFactory(
    filter: Document = Document(),
    sort: Document = Document()
) : DataSourceFactory<ActionEntity>(filter, sort) {

    override fun create(): DataSource<Int, ActionEntity> {
        return ModelDataSource(fetchData = {
                startPosition, loadSize ->
            ActionAdapter().find(filter,sort, startPosition, loadSize).toList()
        })
    }
}
