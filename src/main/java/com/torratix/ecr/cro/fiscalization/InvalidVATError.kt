/*
 * An Exception whose optional message defaults to null and is passed straight to Exception.
 */
package com.torratix.ecr.cro.fiscalization

class InvalidVATError(message: String? = null) : Exception(message)
