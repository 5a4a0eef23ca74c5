package com.torratix.ecrmodel.fileDownloadService

import android.os.Parcelable
import android.os.ResultReceiver
import androidx.work.Data
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/*
 * WorkManager's Data holds only primitive values and strings, and a ResultReceiver carries a
 * binder that can't be flattened to bytes. So a Parcelable is handed to the worker through this
 * in-process table and Data only carries its key; a worker run in another process (or after the
 * process was restarted) finds nothing and fails the download.
 */
private val parcelablesInTransit: MutableMap<String, Parcelable> = ConcurrentHashMap()

/** Null values are left out, as putString does for a null string. */
fun Data.Builder.putParcelable(key: String, value: Parcelable?): Data.Builder {
    if (value == null) return this
    val transitKey = UUID.randomUUID().toString()
    parcelablesInTransit[transitKey] = value
    return putString(key, transitKey)
}

/**
 * Hands out the value once: it is dropped from the table, so nothing (e.g. an Activity behind a
 * ResultReceiver) is kept alive after the worker took it.
 */
@Suppress("UNCHECKED_CAST")
fun <T : Parcelable> Data.getParcelable(key: String): T? {
    val transitKey = getString(key) ?: return null
    return parcelablesInTransit.remove(transitKey) as? T
}

fun Data.getParcelablesResultReceiver(key: String): ResultReceiver? = getParcelable<ResultReceiver>(key)
