/*
 * Creates paging data sources that read VAT shift reports from the model's report provider. The
 * start and end dates are fixed when the factory is built.
 */
package com.torratix.ecr.screenStatistics.shiftReport.dataTablesAndViewModels

import androidx.paging.DataSource
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.ModelDataSource
import com.torratix.ecrmodel.entity.DataSourceFactory
import com.torratix.ecrmodel.reports.VatShiftReport
import java.util.Date

class VatShiftReportDataSourceFactory (
    private val startDate: Date,
    private val endDate: Date,
    val ecrModel: Model
) : DataSourceFactory<VatShiftReport>() {

    companion object {
        const val TAG = "VatDataTableSourceFactory"
    }

    override fun create(): DataSource<Int, VatShiftReport> {
        // Each call builds a new source starting from the base factory's skip and limit. The
        // lambda passes whatever offset and count the source requests straight to
        // getVatShiftReports, together with the same dates.
        return ModelDataSource(skip, limit) { fetchSkip: Int, fetchLimit: Int ->
            ecrModel.reportProvider.getVatShiftReports(startDate, endDate, fetchSkip, fetchLimit)
        }
    }
}
