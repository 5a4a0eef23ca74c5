/*
 * Lists what the login presenter can ask of its view: clear loading, go to the licences screen, or
 * show one of three errors.
 */
package com.torratix.ecr.screenMarketplace.faAuth

import com.torratix.ecr.BaseView

interface FAAuthView : BaseView<FAAuthPresenter> {
    fun removeLoading()

    fun navigateToLicences()

    fun unexpectedError()
    fun missingToken()
    fun wrongUsernameOrPassword()
}
