/*
 * Supplies paging data sources for user shift reports. Each create() call builds a new
 * ModelDataSource that pages through the model's reportProvider results for one date range.
 */
package com.torratix.ecr.screenStatistics.shiftReport.dataTablesAndViewModels

import androidx.paging.DataSource

import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.ModelDataSource
import com.torratix.ecrmodel.entity.DataSourceFactory
import com.torratix.ecrmodel.reports.UserShiftReport

import java.util.Date

class UsersShiftReportDataSourceFactory(
        private val startDate: Date,
        private val endDate: Date,
        val ecrModel: Model)
    : DataSourceFactory<UserShiftReport>() {

    companion object {
        const val TAG = "UsersDataSourceFactory"
    }

    override fun create(): DataSource<Int, UserShiftReport> {
        // The dates are fixed at construction, so every data source this factory creates queries
        // the same range; a new range needs a new factory.
        return ModelDataSource(skip, limit, { skip, limit ->
            ecrModel.reportProvider.getUsersShiftReports(startDate, endDate, skip, limit)
        })
    }
}
