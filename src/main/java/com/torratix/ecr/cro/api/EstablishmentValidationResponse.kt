/*
 * Carries the result of validating a POS mark and an establishment mark, along with a message and
 * a failure flag; the companion constants name the JSON properties involved.
 */
package com.torratix.ecr.cro.api

class EstablishmentValidationResponse(
    var posMarkValidationResult: ValidationResult?,
    var establishmentValidationResult: ValidationResult?,
    var message: String?,
    var failure: Boolean,
) {
    companion object {
        const val PROPERTY_POSMARK = "posmark"
        const val PROPERTY_ESTABLISHMENTMARK = "establishmentmark"
        const val PROPERTY_MESSAGE = "message"
        const val PROPERTY_DATA = "data"
    }

}
