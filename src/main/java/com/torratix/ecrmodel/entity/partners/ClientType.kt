/*
 * Enum of client kinds; toString returns the display name, not the constant.
 */
package com.torratix.ecrmodel.entity.partners

enum class ClientType(val displayName: String) {
    RESIDENTIAL("Residential"),
    BUSINESS("Business");

    override fun toString() = displayName
}
