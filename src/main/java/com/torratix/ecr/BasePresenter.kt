/*
 * Presenter contract: a view is attached, or detached by passing null.
 */
package com.torratix.ecr

interface BasePresenter<View> {

    fun setView(view: View?)
}
