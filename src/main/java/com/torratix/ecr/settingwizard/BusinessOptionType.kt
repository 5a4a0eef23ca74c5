/*
 * Business kinds the wizard offers; their toString names are stored as the businessType config
 * value.
 */
package com.torratix.ecr.settingwizard

enum class BusinessOptionType {
    HORECA,
    RETAIL,
    SERVICE
}
