/*
 * Stand-in for the platform's database settings, which cannot be had: a JDBC URL with its user.
 */
package com.torrotro.xlplatform.hotstandby

case class DataSourceConfig(url: String, username: String, password: String)
