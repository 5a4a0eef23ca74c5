package com.torratix.ecrmodel

import androidx.paging.PositionalDataSource

/**
 * fetchData receives a start position and count, e.g. skip 20 and limit 10 read items
 * 20..29.
 */
class ModelDataSource<T>(val skip: Int = 0, val limit: Int = 10, val fetchData: (skip: Int, limit: Int) -> List<T>): PositionalDataSource<T>() {

    // The initial load reads the skip...skip+limit window without reporting a total count

    private fun mLoadRange(startPosition: Int, loadSize: Int): List<T> {
        return fetchData.invoke(startPosition, loadSize)
    }

    override fun loadInitial(params: LoadInitialParams, callback: LoadInitialCallback<T>) {
        // Position is reported as skip without a total count, so the list size is unbounded and
        // grows per page.
        callback.onResult(mLoadRange(skip, limit), skip)
    }

    override fun loadRange(params: LoadRangeParams, callback: LoadRangeCallback<T>) {
        // Later pages use positions computed by the paging library, not skip or limit.
        callback.onResult(mLoadRange(params.startPosition, params.loadSize))
    }

}
