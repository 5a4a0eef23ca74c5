/*
 * View contract that exposes the model the presenter reads configuration from.
 */
package com.torratix.ecr.screenCashRegister.input

import com.torratix.ecr.BaseView
import com.torratix.ecrmodel.Model

interface InputView : BaseView<InputPresenter> {
    val model: Model
}
