package com.torratix.ecrmodel

/*
 * Service
 * Base class for services working on the Model.
 */

abstract class Service(val model: Model)
