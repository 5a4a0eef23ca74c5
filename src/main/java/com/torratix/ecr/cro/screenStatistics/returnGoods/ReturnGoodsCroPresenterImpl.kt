/*
 * Reuses the inherited return-goods presenter logic and changes only which order fragment it
 * builds.
 */
package com.torratix.ecr.cro.screenStatistics.returnGoods

import com.torratix.ecr.screenStatistics.returnGoods.ReturnGoods
import com.torratix.ecr.screenStatistics.returnGoods.ReturnGoodsOrderFragment
import com.torratix.ecr.screenStatistics.returnGoods.ReturnGoodsPresenterImpl

class ReturnGoodsCroPresenterImpl(view: ReturnGoods) :
    ReturnGoodsPresenterImpl(view) {
    override fun getReturnGoodsOrderFragment(): ReturnGoodsOrderFragment {
        // A new fragment instance is created on every call.
        return ReturnGoodsOrderFragmentCro()
    }
}
