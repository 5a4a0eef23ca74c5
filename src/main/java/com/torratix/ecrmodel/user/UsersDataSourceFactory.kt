/*
 * Builds paged user data sources. Each one fetches pages from the model's userService.findActive,
 * passing through the limit and skip that the pager asks for.
 */
package com.torratix.ecrmodel.user

import androidx.paging.DataSource
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.ModelDataSource
import com.torratix.ecrmodel.entity.DataSourceFactory

class UsersDataSourceFactory(private val ecrModel: Model) : DataSourceFactory<User>() {
    override fun create(): DataSource<Int, User> = ModelDataSource {
            limit, skip -> ecrModel.userService.findActive(limit, skip)
    }
}
