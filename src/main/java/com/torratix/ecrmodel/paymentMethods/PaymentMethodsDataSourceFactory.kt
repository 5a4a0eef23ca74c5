/*
 * Supplies the active payment methods from the current configuration to a paging data source,
 * sorted by type and trimmed to a skip/limit window. create passes find to ModelDataSource as a
 * (skip, limit) lambda, and every find call re-reads the configuration.
 */
package com.torratix.ecrmodel.paymentMethods

import androidx.paging.DataSource
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.ModelDataSource
import com.torratix.ecrmodel.config.entities.PaymentMethod
import com.torratix.ecrmodel.entity.DataSourceFactory

class PaymentMethodsDataSourceFactory(private val ecrModel: Model) : DataSourceFactory<PaymentMethod>() {

    override fun create(): DataSource<Int, PaymentMethod> {
        return ModelDataSource { skip, limit -> find(skip, limit) }
    }

    fun find(skip: Int? = null, limit: Int? = null): List<PaymentMethod> {
        var docs = ecrModel.configService.config.paymentMethods.getActivePaymentMethods()
            .toMutableList()

        if (docs.size > 1) {
            docs.sortBy { it.type }
        }

        skip?.let {
            // A skip at or past the end gives an empty list; for example, 3 methods with skip 5
            // yields none.
            docs = if (it < docs.size) {
                docs.subList(it, docs.size)
            } else {
                docs.clear()
                docs
            }
        }

        limit?.let {
            // subList returns a view over docs rather than a copy, and a limit at or above the
            // size leaves docs whole.
            if (it < docs.size) docs = docs.subList(0, it)
        }

        return docs
    }
}
