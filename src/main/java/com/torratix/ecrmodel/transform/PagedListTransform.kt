/*
 * Builds a PagedList over a copied in-memory list: ListDataSource asks PagedListProvider for page
 * slices, fetched on a single background thread and announced through MainThreadExecutor.
 */
package com.torratix.ecrmodel.transform

import androidx.paging.PagedList
import com.torratix.ecrmodel.MainThreadExecutor
import java.util.concurrent.Executors

class PagedListTransform<T>(list: List<T>, initialLoadSize: Int = 20, pageSize: Int = ListDataSource.PAGE_SIZE) {
    lateinit var pagedList: PagedList<T>

    init {
        // A copy, so later changes to the caller's list don't reach the pages.
        val listForPages = list.toMutableList()

        val config = PagedList.Config.Builder()
            .setInitialLoadSizeHint(initialLoadSize)
            .setPageSize(pageSize)
            .build()

        val pageKeyedDataSource = ListDataSource<T>(PagedListProvider(listForPages))
        // Initial key 0 matches the page ListDataSource loads first.
        pagedList = PagedList.Builder(pageKeyedDataSource, config)
            .setInitialKey(0)
            .setNotifyExecutor(MainThreadExecutor())
            .setFetchExecutor(Executors.newSingleThreadExecutor())
            .build()
    }
}
