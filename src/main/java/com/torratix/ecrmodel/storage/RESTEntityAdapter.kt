package com.torratix.ecrmodel.storage

/**
 * Entity adapter for REST representations of model objects.
 */
abstract class RESTEntityAdapter<T> : EntityAdapter<T>()
