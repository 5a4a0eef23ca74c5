/*
 * Closes quietly: returns a thrown IOException, or null on success.
 */
package com.torratix.ecr.cro

import java.io.Closeable
import java.io.IOException

fun Closeable.tryClose(): Exception? {
    return try {
        close()
        null
    } catch (e: IOException) {
        e
    }
}
