/*
 * Makes a new IconGalleryDataSource, sharing this factory's provider and filter, each time the
 * paging library asks for one, and publishes it through iconsLiveDataSource.
 */
package com.torratix.ecrmodel.entity.product

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.paging.DataSource

open class IconGalleryDataSourceFactory(
    val context: Context,
    val filter: Map<String, String>,
    val iconProvider: IconProvider
) : DataSource.Factory<Int, IconEntity>() {

    val iconsLiveDataSource = MutableLiveData<IconGalleryDataSource>()

    override fun create(): DataSource<Int, IconEntity> {
        val iconDataSource = IconGalleryDataSource(iconProvider, filter)
        // postValue can be called from any thread, and observers receive the new source only once
        // the main thread handles the posted value.
        iconsLiveDataSource.postValue(iconDataSource)
        return iconDataSource
    }
}
