/*
 * Exposes a paged list of icons, filtered by name or by category. The constructor starts the icon
 * download and then builds the paged list. The list's data sources come from a factory that holds
 * this view model's filter map. search and findByCategory rewrite that map and invalidate the
 * current data source, so the Paging library asks the factory for a new source that reads the new
 * filter.
 */
package com.torratix.ecr.screenWarehouse.products.viewModel

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.paging.DataSource
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList

import com.torratix.ecr.Application
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.entity.product.IconCategoryEntity
import com.torratix.ecrmodel.entity.product.IconEntity
import com.torratix.ecrmodel.entity.product.IconGalleryDataSource
import com.torratix.ecrmodel.entity.product.IconGalleryDataSourceFactory
import com.torratix.ecrmodel.entity.product.IconProvider

import java.util.concurrent.Executors

/**
 * ViewModel used for Icon Gallery.
 */
class IconGalleryViewModel(ecrModel: Model) : ViewModel() {

    val iconPagedList: LiveData<PagedList<IconEntity>>
    var selectedCategories: MutableList<IconCategoryEntity> = ArrayList()

    /**
     * Shared by reference with the data source factory. Each setter below blanks the other key, so
     * at most one key is non-empty and name and category filters never combine.
     */
    private val filter: MutableMap<String, String> = mutableMapOf("name" to "", "categoryId" to "")

    private val liveDataSource: LiveData<IconGalleryDataSource>

    init {
        // Either URL falls back to an empty string when the context is not this app's Application.
        val iconsChecksumUrl = (ecrModel.applicationContext as? Application)?.iconsChecksumUrl ?: ""
        val iconsDownloadUrl = (ecrModel.applicationContext as? Application)?.iconsDownloadUrl ?: ""
        val filesPath = ecrModel.applicationContext.filesDir.absolutePath
        val provider = IconProvider(filesPath, iconsChecksumUrl, iconsDownloadUrl)
        provider.downloadIcons(ecrModel.applicationContext)

        val dataSourceFactory = IconGalleryDataSourceFactory(ecrModel.baseContext, filter, provider)

        liveDataSource = dataSourceFactory.iconsLiveDataSource

        val pagedListConfig = PagedList.Config.Builder()
            .setInitialLoadSizeHint(PAGED_LIST_PAGE_SIZE)
            .setEnablePlaceholders(PAGED_LIST_ENABLE_PLACEHOLDERS)
            .setPageSize(PAGED_LIST_PAGE_SIZE)
            .build()
        // Loads run on the companion's pool of five threads, which every instance of this view
        // model shares.
        iconPagedList = LivePagedListBuilder<Int, IconEntity>(dataSourceFactory, pagedListConfig)
            .setFetchExecutor(fetchExecutor).build()
    }

    fun search(text: String?) {
        filter["categoryId"] = ""
        filter["name"] = text.orEmpty()
        // Skipped while the list has no value yet; the changed map is still what the factory's
        // next data source is given.
        iconPagedList.value?.dataSource?.invalidate()
    }

    fun findByCategory(id: String?) {
        filter["name"] = ""
        filter["categoryId"] = id.orEmpty()

        iconPagedList.value?.dataSource?.invalidate()
    }

    companion object {
        private const val PAGED_LIST_ENABLE_PLACEHOLDERS = false
        /**
         * Used both as the initial load hint and the page size, so the first load asks for 48
         * icons, the same as each later page.
         */
        private const val PAGED_LIST_PAGE_SIZE = 48
        private val fetchExecutor = Executors.newFixedThreadPool(5)
    }
}
