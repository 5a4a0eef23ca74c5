package com.torratix.ecrmodel.transform

import androidx.paging.PageKeyedDataSource

class ListDataSource<T>(private val provider: PagedListProvider<T>): PageKeyedDataSource<Int, T>() {

    companion object {
        const val PAGE_SIZE = 20
    }

    override fun loadInitial(params: LoadInitialParams<Int>, callback: LoadInitialCallback<Int, T>) {
        // Page 0 is loaded with the requested size, which may differ from later page sizes, so
        // later pages computed as key * size can overlap or skip items; no previous key, next key
        // 1.
        callback.onResult(provider.getList(0, params.requestedLoadSize), null, 1)
    }

    override fun loadAfter(params: LoadParams<Int>, callback: LoadCallback<Int, T>) {
        val nextKey = params.key + 1
        callback.onResult(provider.getList(params.key, params.requestedLoadSize), nextKey)
    }

    override fun loadBefore(params: LoadParams<Int>, callback: LoadCallback<Int, T>) {
        // Key 1 has no previous page.
        val previousKey = if (params.key > 1) params.key - 1 else null
        callback.onResult(provider.getList(params.key, params.requestedLoadSize), previousKey)

    }
}
