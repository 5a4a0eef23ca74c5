/*
 * Exposes table locations as a paged list and reorders them by moving one location a step earlier
 * or later, then writing 1-based positions back through the config service. refresh, which init
 * calls once, builds the paged list from a data source factory on the model. Pages hold 20 items
 * and are fetched on a five-thread pool shared by all instances. updateIndexes counts down one job
 * per location and calls its completion when the count reaches zero.
 */
package com.torratix.ecr.screenParkedReceipts.viewModels

import androidx.lifecycle.LiveData
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList
import com.torratix.ecr.views.datatable.DataTableViewModel
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.config.TableLocationsDataSourceFactory
import com.torratix.ecrmodel.config.entities.TableLocation
import java.util.Collections
import java.util.concurrent.Executors

class TableLocationsViewModel(val ecrModel: Model): DataTableViewModel<TableLocation>() {
    override val dataSourceFactory = TableLocationsDataSourceFactory(ecrModel)
    override lateinit var liveData : LiveData<PagedList<TableLocation>>

    init {
        refresh()
    }

    /**
     * Assigns a new LiveData rather than changing the old one, so observers of the previous
     * instance must observe the new one to see fresh data. Placeholders are off, so the list holds
     * only loaded items.
     */
    fun refresh() {
        liveData = LivePagedListBuilder(
            dataSourceFactory,
            PagedList.Config.Builder()
                .setEnablePlaceholders(false)
                .setPageSize(20)
                .build()
        )
        .setFetchExecutor(fetchExecutor)
        .build()
    }

    /**
     * Example: for [A, B, C] with B and PREVIOUS, the list becomes [B, A, C], and the stored
     * indexes are B=1, A=2, C=3.
     */
    fun updateIndexes(currentLocation: TableLocation? = null, direction: Direction? = null, completion: (Error?) -> Unit) {
        val locations = ecrModel.configService.config.tableLocation.getAllLocations().toMutableList()
        var jobs = locations.size

        if (currentLocation != null) {
            val currentIndex = locations.indexOf(currentLocation)

            when (direction) {
                Direction.PREVIOUS -> {
                    // A location already first with PREVIOUS, or already last with NEXT, keeps the
                    // current order.
                    if (currentIndex > 0) {
                        Collections.swap(locations, currentIndex, currentIndex - 1)
                    }
                }
                Direction.NEXT -> {
                    if (currentIndex < locations.lastIndex) {
                        Collections.swap(locations, currentIndex, currentIndex + 1)
                    }
                }
                null -> {}
            }
        }

        // Stored indexes are 1-based
        locations.forEachIndexed { index, location ->
            val id = location.id
            val name = location.name
            // A location without an id or name is not written, but it still counts down so that
            // completion can fire.
            if (id == null || name == null) {
                if (--jobs == 0) {
                    completion(null)
                }
                return@forEachIndexed
            }

            // Only the error from the update that brings the count to zero reaches completion.
            ecrModel.configService.config.tableLocation.updateTableLocation(id, name, index + 1) { _, error ->
                --jobs
                if (jobs == 0) {
                    completion(error)
                }
            }
        }
    }

    enum class Direction {
        PREVIOUS,
        NEXT
    }

    companion object {
        private val fetchExecutor = Executors.newFixedThreadPool(5)
    }
}
