/*
 * Pages an already loaded list for the Paging library by slicing it at the requested positions,
 * and the initial load also reports the list size as the total count.
 */
package com.torratix.ecrmodel.warehouse

import androidx.paging.PositionalDataSource

class InMemoryDataSource<T>(private val fullList: List<T>) : PositionalDataSource<T>() {
        override fun loadInitial(params: LoadInitialParams, callback: LoadInitialCallback<T>) {
            val startPosition = params.requestedStartPosition
            val fromIndex = params.requestedStartPosition
            // The end is clamped to the list size, so 25 items with start 20 and size 10 yield the
            // 5 items 20 to 24.
            val toIndex = (fromIndex + params.requestedLoadSize).coerceAtMost(fullList.size)
            callback.onResult(fullList.subList(fromIndex, toIndex), startPosition, fullList.size)
        }

        override fun loadRange(params: LoadRangeParams, callback: LoadRangeCallback<T>) {
            val fromIndex = params.startPosition
            val toIndex = (fromIndex + params.loadSize).coerceAtMost(fullList.size)
            callback.onResult(fullList.subList(fromIndex, toIndex))
        }
    }
