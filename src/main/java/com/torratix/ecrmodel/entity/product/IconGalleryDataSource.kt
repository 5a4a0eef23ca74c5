/*
 * Feeds icons from an IconProvider to the Android paging library, keying each page by an integer
 * page index that starts at 0. Every request passes the same filter map to the provider.
 */
package com.torratix.ecrmodel.entity.product

import androidx.paging.PageKeyedDataSource

class IconGalleryDataSource(
    val provider: IconProvider,
    val filter: Map<String, String>
) :
    PageKeyedDataSource<Int, IconEntity>() {

    companion object {
        const val FIRST_PAGE = 0
    }

    override fun loadInitial(
        params: LoadInitialParams<Int>,
        callback: LoadInitialCallback<Int, IconEntity>
    ) {
        // The first load always fetches page 0 with no key before it, and names 1 as the next
        // page.
        callback.onResult(
            provider.getIcons(FIRST_PAGE, params.requestedLoadSize, filter),
            null,
            FIRST_PAGE + 1
        )
    }

    override fun loadBefore(
        params: LoadParams<Int>,
        callback: LoadCallback<Int, IconEntity>
    ) {
        // The key before this page is key minus 1 only while key is above 1. For example key 3
        // gives 2, but key 1 gives null, which ends backward loading.
        callback.onResult(
            provider.getIcons(params.key, params.requestedLoadSize, filter),
            if (params.key > 1) params.key - 1 else null

        )
    }

    override fun loadAfter(
        params: LoadParams<Int>,
        callback: LoadCallback<Int, IconEntity>
    ) {
        // The next key is always key plus 1, whatever the provider returned.
        callback.onResult(
            provider.getIcons(params.key, params.requestedLoadSize, filter),
            params.key + 1
        )
    }
}
