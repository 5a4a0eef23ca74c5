/*
 * Abstract model error base extending java.lang.Error, so catching Exception does not catch it.
 */
package com.torratix.ecrmodel

abstract class ECRError(message: String? = null): Error(message)
