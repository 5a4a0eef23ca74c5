package com.torratix.ecr.cro.fiscalization

/**
 * Tax groups a fiscalized receipt can carry, named after their request elements: VAT (Pdv),
 * consumption tax (Pnp), other taxes (OstaliPor) and fees (Naknade).
 */
enum class TaxTypes {
    Pdv,
    Pnp,
    OstaliPor,
    Naknade
}
