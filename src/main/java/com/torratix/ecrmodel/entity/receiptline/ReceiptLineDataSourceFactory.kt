/*
 * Builds paging data sources that load one receipt's lines via ReceiptLineAdapter.find, filtered
 * by the receipt id captured at construction.
 */
package com.torratix.ecrmodel.entity.receiptline

import androidx.paging.DataSource
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.ModelDataSource
import com.torratix.ecrmodel.entity.DataSourceFactory

class ReceiptLineDataSourceFactory(
		private val receiptId: EntityId) : DataSourceFactory<ReceiptLineEntity>() {
	override fun create(): DataSource<Int, ReceiptLineEntity> {
		val loader = { s: Int, l: Int -> ReceiptLineAdapter().find(receiptId, s, l) }
		// skip and limit are not declared here, so they come from the DataSourceFactory base
		// class.
		return ModelDataSource(skip, limit, loader)
	}
}
