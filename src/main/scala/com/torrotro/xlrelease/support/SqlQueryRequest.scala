/*
 * Immutable value grouping a database name, query text and integer limit.
 */
package com.torrotro.xlrelease.support

/**
 * Fields are not validated, so empty strings and negative limits are accepted.
 */
case class SqlQueryRequest(database: String, query: String, limit: Int)
