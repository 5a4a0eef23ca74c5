/*
 * Fixed set of three provider type values, including NONE.
 */
package com.torratix.ecrmodel.config.entities

enum class InformationProviderType {
    NONE,
    FINA,
    MER
}
