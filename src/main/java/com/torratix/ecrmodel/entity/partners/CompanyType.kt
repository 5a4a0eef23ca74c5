/*
 * Enum of company kinds; toString yields the display name rather than the constant name.
 */
package com.torratix.ecrmodel.entity.partners

enum class CompanyType(val displayName: String) {
    DOMESTIC("Domestic"),
    FOREIGN("Foreign");

    override fun toString() = displayName
}
