/*
 * Declares a class with no constructor parameters, body or members.
 */
package com.torratix.ecr.views.datatable

class RowButtonView
