package com.torratix.ecrmodel.transform

class PagedListProvider<T>(private val list: List<T>) {
    @Synchronized fun getList(page: Int, pageSize: Int): List<T> {
        val size = list.size
        var startFrom = page * pageSize
        var endAt = startFrom + pageSize

        // a page past the end of the list is empty
        if (startFrom > size) {
            // A start beyond the end gives an empty sublist instead of an index exception; start
            // equal to size already gives one.
            endAt = size
            startFrom = size
        } else if (endAt > size) {
            endAt = size
        }
        return list.subList(startFrom, endAt)
    }

}
