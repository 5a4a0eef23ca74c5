/*
 * Supplies paging data sources for tip shift reports grouped per user. Each create() call builds a
 * new ModelDataSource that loads rows for the fixed date range from the model's reportProvider.
 */
package com.torratix.ecr.screenStatistics.shiftReport.dataTablesAndViewModels

import androidx.paging.DataSource

import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.ModelDataSource
import com.torratix.ecrmodel.entity.DataSourceFactory
import com.torratix.ecrmodel.reports.TipShiftReport

import java.util.Date

class TipsShiftReportUserDataSourceFactory(
        private val startDate: Date,
        private val endDate: Date,
        val ecrModel: Model)
    : DataSourceFactory<TipShiftReport>() {

    companion object {
        const val TAG = "TipsDataSourceFactory"
    }

    override fun create(): DataSource<Int, TipShiftReport> {
        // The lambda's own skip and limit parameters shadow the factory's properties, so each
        // query uses the values ModelDataSource passes in.
        return ModelDataSource(skip, limit, { skip, limit ->
            ecrModel.reportProvider.getTipShiftReportsPerUser(startDate, endDate, skip, limit)
        })
    }
}
