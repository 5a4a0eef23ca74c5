package com.torratix.ecr.cro.screenCashRegister.productPicker

import com.torratix.ecr.screenCashRegister.productPicker.ProductPickerPresenterImpl
import com.torratix.ecr.screenCashRegister.productPicker.ProductPickerView

/**
 * Presenter for Product Picker
 */

class ProductPickerCroPresenterImpl(val view: ProductPickerView) : ProductPickerPresenterImpl(view)
