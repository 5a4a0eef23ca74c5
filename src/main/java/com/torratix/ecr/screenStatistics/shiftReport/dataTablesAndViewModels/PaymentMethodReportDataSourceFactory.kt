/*
 * Supplies paged payment-method shift reports for one fixed date range. Each call to create()
 * returns a new ModelDataSource whose loader hands the skip and limit values it receives to
 * getPaymentMethodShiftReports, along with the stored dates.
 */
package com.torratix.ecr.screenStatistics.shiftReport.dataTablesAndViewModels

import androidx.paging.DataSource
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.ModelDataSource
import com.torratix.ecrmodel.entity.DataSourceFactory
import com.torratix.ecrmodel.reports.ShiftPaymentMethodReport
import java.util.Date

class PaymentMethodReportDataSourceFactory(private val startDate: Date, private val endDate: Date, val ecrModel: Model)
    : DataSourceFactory<ShiftPaymentMethodReport>() {

    override fun create(): DataSource<Int, ShiftPaymentMethodReport> {

        return ModelDataSource(skip, limit) { skipVal, limitVal ->
            ecrModel.reportProvider.getPaymentMethodShiftReports(startDate, endDate, skipVal, limitVal)
        }
    }

    companion object {

        const val TAG = "PaymentReportDataSourceFactory"
    }
}
