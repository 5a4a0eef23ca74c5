/*
 * Syncs audit log entries by handing initialize, start and stop to one of two outbound sync
 * services that share the model's sync thread. The OutboundWSSyncService is active from
 * construction. forceHttpSync swaps in the HTTP service bound to the audit log PUT endpoint.
 */
package com.torratix.ecrmodel.storage

import android.os.HandlerThread

import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.Service
import com.torratix.ecrmodel.api.APIEndpoints
import com.torratix.ecrmodel.sync.OutboundHttpSyncService
import com.torratix.ecrmodel.sync.OutboundSyncService
import com.torratix.ecrmodel.sync.OutboundWSSyncService
import com.torratix.ecrmodel.sync.Realms

/**
 * This class handles synchronization of audit log entries with an external backend
 */
class AuditLogSyncService(model: Model): Service(model) {

  val handlerThread: HandlerThread = model.syncThread
  public var outboundSyncService: OutboundSyncService

  val outboundHttpSyncService: OutboundHttpSyncService = object : OutboundHttpSyncService(model, APIEndpoints.auditLogPut(), Realms.AUDITLOG.realm.strId, handlerThread) {
  }
  val outboundWSSyncService: OutboundWSSyncService = object : OutboundWSSyncService(model, Realms.AUDITLOG.realm, handlerThread) {

  }

  init {
    outboundSyncService = outboundWSSyncService
  }

  fun submitTransaction(transaction: MongoDBTransaction) {

  }

  /**
   * This only changes which service later calls reach and does not stop the previous one, so call
   * it before initialize and start.
   */
  fun forceHttpSync() {
    outboundSyncService = outboundHttpSyncService
  }

  fun initialize() {
    outboundSyncService.initialize()
  }

  fun start() {
    outboundSyncService.start()
  }

  fun stop() {
    outboundSyncService.stop()
  }

}
