/*
 * Holds one stored fiscalization error: its receipt link, time, content, request and response, all
 * optional and mutable.
 */
package com.torratix.ecrmodel.entity.fiscalizationError

import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.entity.Entity
import java.io.Serializable
import java.util.Date

class FiscalizationErrorEntity(
    override var _id: EntityId? = null,
    var receiptId: EntityId? = null,
    var datetime: Date? = null,
    var content: String? = null,
    var request: String? = null,
    var response: String? = null
) : Entity(), Serializable
