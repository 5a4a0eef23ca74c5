package com.torratix.ecr.screenWarehouse.actions

import androidx.lifecycle.LiveData
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList
import com.torratix.ecr.views.datatable.DataTableViewModel
import com.torratix.ecrmodel.entity.actions.ActionDataSourceFactory
import com.torratix.ecrmodel.entity.actions.ActionEntity
import java.util.concurrent.Executors
import org.bson.Document

/**
 * Provider for [ActionsDataTable], which provides paginated data.
 * By default only actions that are not deleted are listed, newest first.
 */
class ActionsViewModel(filter: Document? = null, sort: Document? = null) : DataTableViewModel<ActionEntity>() {
    override val dataSourceFactory: ActionDataSourceFactory
    override val liveData: LiveData<PagedList<ActionEntity>>

    init {
        // With no filter given, an action is listed when "deleted" is false or the field is
        // absent, so records that never had the field still show.
        val finalFilter = filter ?: Document().append("\$or", arrayListOf(
            Document("deleted", false),
            Document("deleted", Document().append(
                "\$exists", false
            ))
        ))
        // A value of -1 sorts by createdAt in descending order, newest first.
        val finalSort = sort ?: Document().append("createdAt", -1)
        dataSourceFactory =
            ActionDataSourceFactory(finalFilter, finalSort)

        // Same paging setup as the other data tables: pages of ten, no placeholders, and a pool of
        // five fetch threads shared by all action models.
        liveData = LivePagedListBuilder(dataSourceFactory,
                PagedList.Config.Builder()
                .setEnablePlaceholders(false)
                .setPageSize(10)
                .build())
                .setFetchExecutor(fetchExecutor)
                .build()
    }

    private companion object {
        val fetchExecutor = Executors.newFixedThreadPool(5)
    }
}
