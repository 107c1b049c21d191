/*
 * Subclasses FacetApi so that single-argument facet creation always goes through the inherited
 * two-argument overload with false. The companion's apply hands out one shared FacetApi instance.
 */
package com.torrotro.xlrelease.api.v1.script

import com.torrotro.xlrelease.api.v1.FacetApi
import com.torrotro.xlrelease.domain.facet.Facet
import com.torrotro.xlrelease.security.{FacetPermissionChecker, PermissionChecker}
import com.torrotro.xlrelease.service.FacetService

class UnrestrictedFacetApi(facetService: FacetService, permissions: PermissionChecker, facetPermissions: FacetPermissionChecker) extends FacetApi (facetService, permissions, facetPermissions) {
  override def createFacet(facet: Facet): Facet = {
    this.createFacet(facet, false)
  }
}
object UnrestrictedFacetApi {
  // Shared instance, created on the first call
  private var instance: FacetApi = _
  def apply(facetService: FacetService, permissions: PermissionChecker, facetPermissions: FacetPermissionChecker): FacetApi = {
    // Later calls return the first instance and ignore the services passed in.
    if (instance == null) instance = new UnrestrictedFacetApi(facetService, permissions, facetPermissions)
    instance
  }
}
