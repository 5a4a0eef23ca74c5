/*
 * Callbacks the dialog implements so its presenter can reach the model, set the weight hint and
 * read the default quantity.
 */
package com.torratix.ecr.screenCashRegister.inputVolatileProductDialog

import com.torratix.ecr.BaseView
import com.torratix.ecrmodel.Model
import java.math.BigDecimal

interface InputVolatileProductDialogView : BaseView<InputVolatileProductDialogPresenter>{
    fun getModel(): Model
    fun changeWeightedProductHint(weighted: Boolean)
    fun getDefaultQuantity(): BigDecimal
}
