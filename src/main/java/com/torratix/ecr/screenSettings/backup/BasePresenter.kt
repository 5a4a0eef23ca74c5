/*
 * Binds a presenter to its view; setView is its only member.
 */
package com.torratix.ecr.screenSettings.backup

interface BasePresenter<T> {
    fun setView(view: T)
}
