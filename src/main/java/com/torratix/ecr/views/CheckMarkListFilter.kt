/*
 * Declares two read-only integers, type and position, for implementers to supply.
 */
package com.torratix.ecr.views

interface CheckMarkListFilter {
    val type : Int
    val position : Int
}
