/*
 * Keeps the view passed to its constructor and an authenticated flag that starts out false.
 */
package com.torratix.ecr.screenMarketplace.faAuth

open class FAAuthPresenterImpl(private val view: FAAuthView) : FAAuthPresenter {

    //#region Presenter
    override fun setView(view: FAAuthView?) {
        TODO("Not yet implemented")
    }

    override var authenticated: Boolean = false
    //#endregion Presenter


    //#region FAAuthPresenter

    override fun onViewCreated() {
    }

    override fun authenticateUser(username: String, password: String, completion: (Boolean) -> Unit) {
    }
    //#endregion FAAuthPresenter
}
