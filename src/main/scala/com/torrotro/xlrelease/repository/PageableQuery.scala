/*
 * Lets a query carry a Page and expose it through getPage.
 */
package com.torrotro.xlrelease.repository

trait PageableQuery {
  val page:Page

  def getPage = page
}
