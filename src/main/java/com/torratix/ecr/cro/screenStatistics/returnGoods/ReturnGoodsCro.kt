/*
 * Plugs ReturnGoodsCroPresenterImpl into the inherited return-goods screen through the
 * createPresenter factory override.
 */
package com.torratix.ecr.cro.screenStatistics.returnGoods

import com.torratix.ecr.screenStatistics.returnGoods.ReturnGoods
import com.torratix.ecr.screenStatistics.returnGoods.ReturnGoodsPresenter

class ReturnGoodsCro : ReturnGoods() {
    override fun createPresenter(): ReturnGoodsPresenter.BaseFragment {
        // The presenter is also kept in presenterCro, which stays uninitialized until
        // createPresenter runs.
        presenterCro =
            ReturnGoodsCroPresenterImpl(
                this
            )

        return presenterCro
    }

    lateinit var presenterCro: ReturnGoodsCroPresenterImpl
}
