/*
 * Wraps a single Boolean LiveData that observers watch and other code posts changes to.
 */
package com.torratix.ecr.cro.utils

import androidx.lifecycle.MutableLiveData

class VatSetupListener {
    val liveDataListener = MutableLiveData<Boolean>()
}
