package com.torratix.ecr.screenCashRegister

data class VariationItem(
    var variationName: String,
    var variationAvailable: VariationStatus
) : Comparable<VariationItem> {

    enum class VariationStatus {
        AVAILABLE, NOT_AVAILABLE, SELECTED
    }

    /**
     * Returns only 0 or -1, so it reports equality and never a real ordering between two items.
     */
    override fun compareTo(other: VariationItem): Int {
        if (this.variationName != other.variationName) return -1
        if (this.variationAvailable != other.variationAvailable) return -1
        return 0
    }
}
