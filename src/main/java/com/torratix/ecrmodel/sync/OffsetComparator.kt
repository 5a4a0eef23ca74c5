package com.torratix.ecrmodel.sync

import org.json.JSONObject

/** Orders JSON objects by their "offset" value. */
class OffsetComparator<T> : Comparator<JSONObject> {
    /**
     * A missing "offset" reads as 0 through optLong, so such objects sort first. The type
     * parameter T is not used.
     */
    override fun compare(o1: JSONObject, o2: JSONObject): Int {
        return compareValues(o1.optLong("offset"), o2.optLong("offset"))
    }
}
