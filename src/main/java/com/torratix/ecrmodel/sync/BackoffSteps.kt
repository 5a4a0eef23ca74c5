package com.torratix.ecrmodel.sync

/** Parses the backoff steps from a comma-separated list, falling back to the default steps. */
internal object BackoffSteps : () -> List<Long> {
    /**
     * The literal always parses, so the fallback list is reached only if the literal is edited
     * into a non-number.
     */
    override fun invoke(): List<Long> {
        return try {
            "1000,2000,5000,10000".split(",").map { it.trim().toLong() }
        } catch (e: Exception) {
            listOf(1000L, 2000L, 5000L, 10000L)
        }
    }
}
