/*
 * Exposes payment methods as a paged LiveData list for a data table, loading them through a data
 * source factory built from the model, ten per page without placeholders.
 */
package com.torratix.ecr.screenSettings.paymentMethods

import androidx.lifecycle.LiveData
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList
import com.torratix.ecr.views.datatable.DataTableViewModel
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.config.entities.PaymentMethod
import com.torratix.ecrmodel.paymentMethods.PaymentMethodsDataSourceFactory
import java.util.concurrent.Executors

class PaymentMethodsViewModel(ecrModel: Model) : DataTableViewModel<PaymentMethod>() {

    override val dataSourceFactory =
        PaymentMethodsDataSourceFactory(ecrModel)

    override val liveData: LiveData<PagedList<PaymentMethod>>

    init {
        // This relies on dataSourceFactory, declared above, already being set when this init block
        // runs.
        liveData = LivePagedListBuilder<Int, PaymentMethod>(dataSourceFactory, PagedList.Config.Builder()
            .setEnablePlaceholders(false)
            .setPageSize(10)
            .build())
            .setFetchExecutor(fetchExecutor)
            .build()
    }

    private companion object {
        /**
         * The executor lives in the companion object, so every instance of this view model fetches
         * on the same five threads.
         */
        private val fetchExecutor = Executors.newFixedThreadPool(5)
    }
}
