/*
 * Holds one mark's exists flag and value, keyed by these JSON names.
 */
package com.torratix.ecr.cro.api

class ValidationResult(val exists: Boolean, val value: String) {
    companion object {
        const val PROPERTY_EXISTS: String = "exists"
        const val PROPERTY_VALUE: String = "value"
    }
}
