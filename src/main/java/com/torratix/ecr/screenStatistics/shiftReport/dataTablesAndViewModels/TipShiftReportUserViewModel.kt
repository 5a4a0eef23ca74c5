/*
 * Provides the paged list of tip shift reports grouped per user. A
 * TipsShiftReportUserDataSourceFactory bound to the given dates feeds a LivePagedListBuilder, and
 * observers of liveData receive the PagedLists it builds.
 */
package com.torratix.ecr.screenStatistics.shiftReport.dataTablesAndViewModels

import androidx.lifecycle.LiveData
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList

import com.torratix.ecr.views.datatable.DataTableViewModel
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.entity.DataSourceFactory
import com.torratix.ecrmodel.reports.TipShiftReport

import java.util.Date
import java.util.concurrent.Executors

class TipShiftReportUserViewModel (startDate: Date,
                                   endDate: Date,
                                   ecrModel: Model) : DataTableViewModel<TipShiftReport>() {

    companion object {
        const val TAG = "TipsShiftReportViewModel"

        /**
         * Lives in the companion object, so every instance of this class shares these five fetch
         * threads; it is a separate pool from the one in the per-payment view model.
         */
        private val fetchExecutor = Executors.newFixedThreadPool(5)
    }

    /**
     * Must be declared before liveData, because that initializer reads it and Kotlin runs property
     * initializers in declaration order.
     */
    override val dataSourceFactory: DataSourceFactory<TipShiftReport> = TipsShiftReportUserDataSourceFactory(startDate, endDate, ecrModel)
    override val liveData: LiveData<PagedList<TipShiftReport>> = LivePagedListBuilder(
            dataSourceFactory,
            PagedList.Config.Builder()
                    .setEnablePlaceholders(false)
                    .setPageSize(10)
                    .build())
            .setFetchExecutor(fetchExecutor)
            .build()

}
