/*
 * Declares decorating a Release with mutable facets only or with all facets.
 */
package com.torrotro.xlrelease.repository

import com.torrotro.xlrelease.domain.Release

trait FacetDecorator {
  def decorateWithMutableFacets(release: Release): Unit

  def decorateWithAllFacets(release: Release): Unit
}
