package com.torratix.ecr.screenCashRegister

data class VariationItem(
    var variationName: String,
    var variationAvailable: VariationStatus
) : Comparable<VariationItem> {

    enum class VariationStatus {
        AVAILABLE, NOT_AVAILABLE, SELECTED
    }

    /**
     * Orders items by name, then by availability status; returns 0 only when both match.
     */
    override fun compareTo(other: VariationItem): Int {
        if (this.variationName != other.variationName) return this.variationName.compareTo(other.variationName)
        if (this.variationAvailable != other.variationAvailable) return this.variationAvailable.compareTo(other.variationAvailable)
        return 0
    }
}
