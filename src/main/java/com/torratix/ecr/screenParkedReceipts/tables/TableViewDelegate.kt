/*
 * Receives a table view's moves, clicks and context clicks, and grants drag permission.
 */
package com.torratix.ecr.screenParkedReceipts.tables

interface TableViewDelegate {
    fun onMove(tableView: TableView)
    fun onClick(tableView: TableView)
    fun onContextClick(tableView: TableView)
    fun onAllowEdit(): Boolean
}
