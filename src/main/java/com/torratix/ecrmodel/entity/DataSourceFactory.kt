/*
 * Base paging factory whose pages come from an overridable fetchData query with filter, sort, skip
 * and limit. Until a subclass overrides fetchData, every page is empty.
 */
package com.torratix.ecrmodel.entity

import androidx.paging.DataSource
import com.torratix.ecrmodel.ModelDataSource
import com.torratix.ecrmodel.storage.MongoDBManager
import java.util.Locale
import org.bson.Document

abstract class DataSourceFactory<T>(
    var filter: Document = Document(),
    var sort: Document = Document(),
    val skip: Int = 0,
    val limit: Int = 10): DataSource.Factory<Int, T>() {

    override fun create(): DataSource<Int, T> {
        MongoDBManager.awaitNoReaders()
        // The lambda reads the filter and sort properties each time a page loads, so reassigning
        // them changes later loads. The default collation locale is used.
        return ModelDataSource(skip, limit , fetchData = {
            startPosition, loadSize ->
            fetchData(filter,sort, startPosition, loadSize).toList()
        })
    }

    open fun fetchData(filter: Document,
                       sort: Document,
                       startPosition: Int,
                       loadSize: Int,
                       collationLocale: String = Locale.getDefault().language): Sequence<T> = sequenceOf()



}
