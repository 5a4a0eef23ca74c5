/*
 * Holds one Boolean LiveData that observers can watch and any holder can update.
 */
package com.torratix.ecr.cro.utils

import androidx.lifecycle.MutableLiveData

class FiscalizationSetupListener {
    val liveDataListener = MutableLiveData<Boolean>()
}
