/*
 * Supplies the paged partner rows for a data table. The default filter matches documents whose
 * deleted flag is false or absent. The factory gets a sort document on createdAt with -1. Pages of
 * 10, without placeholders, are fetched on a pool of 5 threads.
 */
package com.torratix.ecr.screenSettings.partners

import androidx.lifecycle.LiveData
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList

import com.torratix.ecr.views.datatable.DataTableViewModel

import java.util.concurrent.Executors

import org.bson.Document

class PartnersViewModel(
        val filter: Document = Document("\$or", arrayListOf(
                Document("deleted", false),
                Document("deleted", Document("\$exists", false))))) : DataTableViewModel<PartnerRowEntity> () {

    override val dataSourceFactory =
        PartnerRowsDataSourceFactory (filter, Document("createdAt", -1))

    override val liveData =
        LivePagedListBuilder(
                dataSourceFactory,
                PagedList.Config.Builder()
                        .setEnablePlaceholders(false)
                        .setPageSize(10)
                        .build())
                .setFetchExecutor(fetchExecutor)
                .build()

    /**
     * Held in a companion object, so every PartnersViewModel instance shares this one pool.
     */
    private companion object {
        private val fetchExecutor = Executors.newFixedThreadPool(5)
    }
}
