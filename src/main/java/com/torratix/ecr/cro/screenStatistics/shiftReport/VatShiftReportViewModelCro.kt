/*
 * Supplies a data table with VAT shift report rows for a fixed date range, paged from the model's
 * report provider. The paged LiveData pulls pages through dataSourceFactory and runs its fetches
 * on a thread pool shared by every instance.
 */
package com.torratix.ecr.cro.screenStatistics.shiftReport

import androidx.lifecycle.LiveData
import androidx.paging.DataSource
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList
import com.torratix.ecr.views.datatable.DataTableViewModel
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.ModelDataSource
import com.torratix.ecrmodel.entity.DataSourceFactory
import com.torratix.ecrmodel.reports.VatShiftReport
import java.util.Date
import java.util.concurrent.Executors

class VatShiftReportViewModelCro(
    private val startDate: Date,
    private val endDate: Date,
    private val ecrModel: Model,
) : DataTableViewModel<VatShiftReport>() {
    /**
     * This is a getter, so each access builds a new factory. The liveData initializer takes one,
     * and its create makes a fresh ModelDataSource on each invalidation, querying with the skip
     * and limit it is given.
     */
    override val dataSourceFactory: DataSourceFactory<VatShiftReport> get() {
        return object : DataSourceFactory<VatShiftReport>() {
            override fun create(): DataSource<Int, VatShiftReport> {
                return ModelDataSource(skip, limit) { skip, limit ->
                    ecrModel.reportProvider.getVatShiftReportsWithConsumptionTax(startDate, endDate, skip, limit)
                }
            }
        }
    }

    //Builds a LiveData<PagedList<VatShiftReport>>:
    override val liveData: LiveData<PagedList<VatShiftReport>> =
        LivePagedListBuilder(
            dataSourceFactory,
            PagedList.Config.Builder()
                .setEnablePlaceholders(false)
                .setPageSize(10)     //paging in chunks of 10 VatShiftReport entries
                .build()
        ).setFetchExecutor(fetchExecutor).build()

    companion object {
        // Five threads serve the fetches for all instances of this class.
        private val fetchExecutor = Executors.newFixedThreadPool(5)
    }
}
