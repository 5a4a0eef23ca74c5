package com.torratix.ecr.screenParkedReceipts.tables

import android.content.Context

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

import com.torratix.ecrmodel.config.entities.Table

/**
 * Implemented by each table view's companion to register it in the catalog and build instances.
 */
interface TableViewCompanion {

    /**
     * Should match corresponding TableView.type property
     */
    val key: String

    @get:StringRes
    val catalogName: Int

    @get:DrawableRes
    val thumbnailResource: Int

    /**
     * Instantiate a new TableView class from provided Context and Table data object.
     */
    fun createInstance(context: Context, table: Table): TableView
}
