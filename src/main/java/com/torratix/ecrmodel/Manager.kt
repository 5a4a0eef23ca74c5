package com.torratix.ecrmodel

/*
 * Manager
 * Base class for managers working on the Model.
 */

abstract class Manager(val model: Model)
