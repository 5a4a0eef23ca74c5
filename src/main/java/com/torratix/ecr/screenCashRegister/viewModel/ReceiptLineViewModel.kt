/*
 * Holds the lines of the current receipt. Assigning receipt loads its lines synchronously from the
 * receipt line provider. A null receipt, or one without an id, clears the list to null.
 */
package com.torratix.ecr.screenCashRegister.viewModel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.entity.receipt.ReceiptEntity
import com.torratix.ecrmodel.entity.receiptline.ReceiptLineEntity

class ReceiptLineViewModel(
    val ecrModel: Model
) : ViewModel() {

    var activeLiveData = MutableLiveData<List<ReceiptLineEntity>>()

    /**
     * Must be assigned on the main thread, because the setter calls LiveData's value setter.
     */
    var receipt: ReceiptEntity? = null
        set(value) {
            field = value
            value?._id?.let {
                activeLiveData.value = ecrModel.receiptLineProvider.find(it)
            }
            if (value?._id == null) {
                activeLiveData.value = null
            }
        }

    companion object {
        val TAG = "ReceiptLineViewModel"
    }
}
