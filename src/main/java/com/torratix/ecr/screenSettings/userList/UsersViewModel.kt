/*
 * UsersViewModel exposes users as a paged LiveData list for a data table. UsersDataSourceFactory,
 * built over the given model, supplies pages of 10 users with no placeholders. Pages are fetched
 * on a pool of five threads.
 */
package com.torratix.ecr.screenSettings.userList

import androidx.lifecycle.LiveData
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList
import com.torratix.ecr.views.datatable.DataTableViewModel
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.user.User
import com.torratix.ecrmodel.user.UsersDataSourceFactory
import java.util.concurrent.Executors

class UsersViewModel(ecrModel:Model) : DataTableViewModel<User>() {

    override val dataSourceFactory = UsersDataSourceFactory(ecrModel)

    override val liveData: LiveData<PagedList<User>> = LivePagedListBuilder<Int, User>(
        dataSourceFactory,
        PagedList.Config.Builder()
            .setEnablePlaceholders(false)
            .setPageSize(10)
            .build()
    )
        .setFetchExecutor(fetchExecutor)
        .build()

    private companion object {
        // Sits in the companion object, so every UsersViewModel instance shares this one pool.
        private val fetchExecutor = Executors.newFixedThreadPool(5)
    }
}
