/*
 * View contract: a view builds its presenter and accepts one assigned to it.
 */
package com.torratix.ecr

interface BaseView<Presenter> {
    fun setPresenter(presenter: Presenter)
    fun createPresenter(): Presenter
}
