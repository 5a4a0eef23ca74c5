/*
 * Supplies a new paged data source each time create is called. Every source runs the report
 * provider's cash movement query over the same fixed date range.
 */
package com.torratix.ecr.screenStatistics.shiftReport.dataTablesAndViewModels

import androidx.paging.DataSource

import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.ModelDataSource
import com.torratix.ecrmodel.entity.DataSourceFactory
import com.torratix.ecrmodel.reports.CashMovementsReport

import java.util.Date

/**
 * Loads the cash movement shift reports between the given dates page by page.
 */
class CashMovementsReportDataSourceFactory(
    private val startDate: Date,
    private val endDate: Date,
    val ecrModel: Model
) : DataSourceFactory<CashMovementsReport>() {

    /**
     * skip and limit come from the DataSourceFactory base. ModelDataSource hands its own offset
     * and count to the lambda for each page it loads.
     */
    override fun create(): DataSource<Int, CashMovementsReport> = ModelDataSource(skip, limit) { fetchSkip, fetchLimit ->
        ecrModel.reportProvider.getCashMovementShiftReports(startDate, endDate, fetchSkip, fetchLimit)
    }

    companion object {
        const val TAG = "CashMovementsReportDataSourceFactory"
    }
}
