/*
 * Exposes the active payment methods, read from the model's configuration once when the view model
 * is created. Nothing here refreshes the list afterwards.
 */
package com.torratix.ecr.screenCashRegister.viewModel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.config.entities.PaymentMethod

class PaymentMethodsViewModel(val ecrModel: Model) : ViewModel() {

    val paymentMethods: LiveData<List<PaymentMethod>> = MutableLiveData(
        ecrModel.configService.config.paymentMethods.getActivePaymentMethods()
    )
}
