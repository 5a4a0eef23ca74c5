/*
 * The callback through which the spinner asks its owner to create new returnable packaging.
 */
package com.torratix.ecr.views

interface ReturnablePackagingSpinnerDelegate {
    fun didPressCreateReturnablePackaging()
}
