/*
 * Declares the login presenter: an authenticated flag, a credential check that reports through a
 * Boolean callback, and a view-ready hook.
 */
package com.torratix.ecr.screenMarketplace.faAuth

import com.torratix.ecr.BasePresenter

interface FAAuthPresenter : BasePresenter<FAAuthView?> {
    var authenticated: Boolean

    fun authenticateUser(username: String, password: String, completion: (Boolean) -> Unit)
    fun onViewCreated()
}
