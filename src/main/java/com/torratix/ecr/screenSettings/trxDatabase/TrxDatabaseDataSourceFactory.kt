/*
 * Pages the transaction rows of one realm out of TrxItemAdapter for the paging library, newest
 * offset first. create builds a ModelDataSource whose loader calls fetchData with the factory's
 * current filter and sort. fetchData wraps the adapter's find result in a lazy sequence, and the
 * loader then turns that sequence into a list.
 */
package com.torratix.ecr.screenSettings.trxDatabase

import androidx.paging.DataSource
import com.torratix.ecrmodel.ModelDataSource
import com.torratix.ecrmodel.entity.DataSourceFactory
import com.torratix.ecrmodel.entity.trx.TrxDatabaseRowEntity
import com.torratix.ecrmodel.storage.ecrtrx.TrxItemAdapter
import org.bson.Document

class TrxDatabaseDataSourceFactory(private val realm : String) : DataSourceFactory<TrxDatabaseRowEntity>() {
    private val initialLoadSize: Int = 30

    init  {
        // Sorting on offset with -1 is descending, so the highest offsets come first.
        sort = Document("offset", -1)
    }

    override fun create(): DataSource<Int, TrxDatabaseRowEntity> {
        return ModelDataSource(skip, initialLoadSize) { loadSize, position -> fetchData(filter, sort, loadSize, position).toList() }
    }

    override fun fetchData(filter: Document, sort: Document, startPosition: Int, loadSize: Int, collationLocale: String): Sequence<TrxDatabaseRowEntity> {
        return sequence {
            // skip and limit pick the page window. A page is only queried once the sequence is
            // iterated.
            TrxItemAdapter().find(realm = realm, filter = filter, sort = sort, skip = startPosition, limit = loadSize, batchSize = 10)
                .forEach { yield(it) }
        }
    }

    companion object  {
        const val TAG : String = "TrxDataSourceFCTR"
    }
}
