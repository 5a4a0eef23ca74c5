/*
 * Keeps a paged list source plus a selection list for a data table. Sorting stores the sort
 * document on the factory and invalidates the current data source so paging reloads with that
 * sort, while selection toggles by list membership.
 */
package com.torratix.ecr.views.datatable

import androidx.lifecycle.LiveData
import androidx.paging.PagedList
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.entity.DataSourceFactory
import org.bson.Document

abstract class DataTableViewModel <T> {
    abstract val dataSourceFactory: DataSourceFactory<T>
    abstract val liveData: LiveData<PagedList<T>>

    protected open  var listSelected = mutableListOf<T>()

   protected fun sort(sort: Document){
       dataSourceFactory.sort = sort
       liveData.value?.dataSource?.invalidate()
   }

    /**
     * An entity is added only when it is not already contained, so this path never puts it in
     * twice.
     */
    open fun triggerSelectionOfItem(entity: T){

        if(isSelected(entity))
            listSelected.remove(entity)
        else
            listSelected.add(entity)

    }

    fun clearSelected(){
        listSelected.clear()
    }
    open fun isSelected(entity: T):Boolean{
        return listSelected.contains(entity)
    }

    open fun getItem(id: EntityId):T?{
        return null
    }

    fun getSelected():List<T>{
        return listSelected
    }

}
