/*
 * Creates a ModelDataSource that loads cash in hand shift rows in skip/limit pages for the date
 * range, querying the report provider on each page request.
 */
package com.torratix.ecr.screenStatistics.shiftReport.dataTablesAndViewModels

import androidx.paging.DataSource
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.ModelDataSource
import com.torratix.ecrmodel.entity.DataSourceFactory
import com.torratix.ecrmodel.reports.CashInHandShiftReport
import java.util.Date

class CashInHandReportDataSourceFactory(private val startDate: Date, private val endDate: Date, val ecrModel: Model) :
        DataSourceFactory<CashInHandShiftReport>() {
    companion object {
        const val TAG = "CashInHandReportDataSourceFactory"
    }

    override fun create(): DataSource<Int, CashInHandShiftReport> {
        // skip and limit come from the base factory, and the lambda's own parameters shadow them
        // for each page. The first argument is the negation of trainingMode, so it is false in
        // training mode.
        return ModelDataSource<CashInHandShiftReport>(skip, limit, {skip: Int, limit: Int ->
            ecrModel.reportProvider.getSpecificShiftCashInHand(!ecrModel.settingsProvider.trainingMode, startDate, endDate, skip, limit)
        })
    }
}
