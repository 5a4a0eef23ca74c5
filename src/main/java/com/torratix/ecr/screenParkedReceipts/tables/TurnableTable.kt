package com.torratix.ecr.screenParkedReceipts.tables

/**
 * Tables that can rotate.
 */
interface TurnableTable {

    /**
     * From a current position of the view, turn by one step. Always make a full circle.
     */
    fun rotateOneStep()

    /**
     * Angle in degrees applied to the view's rotation.
     */
    var angle: Int
}
