/*
 * Single-method callback contract for reacting to a create-group press.
 */
package com.torratix.ecr.views

  interface GroupSpinnerDelegate {
    fun didPressCreateGroup()
}
