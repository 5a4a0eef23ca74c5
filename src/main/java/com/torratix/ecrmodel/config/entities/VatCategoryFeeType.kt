/*
 * Declares five fee-type constants with no attached data or behaviour.
 */
package com.torratix.ecrmodel.config.entities

enum class VatCategoryFeeType {
    POVNAK,
    PP,
    PPMV,
    O,
    N
}
