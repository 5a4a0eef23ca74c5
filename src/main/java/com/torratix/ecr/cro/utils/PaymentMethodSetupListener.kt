/*
 * Exposes one mutable Boolean LiveData for observers to watch and writers to update.
 */
package com.torratix.ecr.cro.utils

import androidx.lifecycle.MutableLiveData

class PaymentMethodSetupListener {
    val liveDataListener = MutableLiveData<Boolean>()
}
