/*
 * Supplies the paging library with deposit report pages for one fixed date range. Each create()
 * call returns a new ModelDataSource, whose lambda receives a skip and limit and asks the report
 * provider for that slice of deposits between startDate and endDate.
 */
package com.torratix.ecr.screenStatistics.shiftReport.dataTablesAndViewModels

import androidx.paging.DataSource
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.ModelDataSource
import com.torratix.ecrmodel.entity.DataSourceFactory
import com.torratix.ecrmodel.reports.DepositReport
import java.util.Date

class DepositReportDataSourceFactory(private val startDate: Date, private val endDate: Date, val ecrModel: Model): DataSourceFactory<DepositReport>() {
    override fun create(): DataSource<Int, DepositReport> {
        return ModelDataSource(skip, limit) { skip, limit ->
            ecrModel.reportProvider.getDepositsReport(startDate, endDate, skip, limit)
        }
    }
}
