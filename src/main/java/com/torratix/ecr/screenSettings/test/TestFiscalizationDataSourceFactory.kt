/*
 * Supplies fiscalization error records to the paging library, newest first. create builds a
 * ModelDataSource whose loader calls fetchData with the factory's filter and sort. fetchData
 * yields the rows that FiscalizationErrorAdapter finds for the requested offset and count.
 */
package com.torratix.ecr.screenSettings.test

import androidx.paging.DataSource
import com.torratix.ecrmodel.ModelDataSource
import com.torratix.ecrmodel.entity.DataSourceFactory
import com.torratix.ecrmodel.entity.fiscalizationError.FiscalizationErrorAdapter
import com.torratix.ecrmodel.entity.fiscalizationError.FiscalizationErrorEntity
import org.bson.Document

class TestFiscalizationDataSourceFactory : DataSourceFactory<FiscalizationErrorEntity>() {
    private val initialLoadSize: Int = 30

    init {
        // A value of -1 in the sort document orders by datetime descending, so the latest errors
        // come first.
        sort = Document("datetime", -1)
    }

    override fun create(): DataSource<Int, FiscalizationErrorEntity> {
        return ModelDataSource(
            skip = skip,
            limit = initialLoadSize,
            fetchData = { startPosition, loadSize ->
                fetchData(
                    filter,
                    sort,
                    startPosition,
                    loadSize
                ).toList()
            }
        )
    }

    override fun fetchData(
        filter: Document,
        sort: Document,
        startPosition: Int,
        loadSize: Int,
        collationLocale: String
    ) = sequence {
        // The sequence is lazy, but create's loader turns it into a list, so each page query is
        // read to completion when it loads.
        FiscalizationErrorAdapter().find(filter, sort, startPosition, loadSize)
            .iterator().forEach { yield(it) }
    }

    companion object {
        const val TAG = "TestFiscData"
    }
}
