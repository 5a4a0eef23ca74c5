package com.torratix.ecrmodel

/*
* Provider
* Base class for providers that hand out data from the Model.
* */

abstract class Provider(val model: Model)
