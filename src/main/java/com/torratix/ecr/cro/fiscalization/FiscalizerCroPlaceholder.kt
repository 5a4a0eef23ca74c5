/*
 * An empty class with no constructor parameters, members or behaviour.
 */
package com.torratix.ecr.cro.fiscalization

class FiscalizerCroPlaceholder
