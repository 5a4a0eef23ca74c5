/*
 * Passes the cash register view straight to the base presenter and adds no behaviour.
 */
package com.torratix.ecr.cro.screenCashRegister.cashRegister

import com.torratix.ecr.screenCashRegister.cashRegister.CashRegisterFragmentPresenterImpl
import com.torratix.ecr.screenCashRegister.cashRegister.CashRegisterFragmentView

class CashRegisterFragmentPresenterCroImpl(view: CashRegisterFragmentView) : CashRegisterFragmentPresenterImpl(view)
