/*
 * Declares storage operations for release variables, where each create, update, delete and replace
 * takes the updated Release, and exists and the two finders read variables by id or by key within
 * a release.
 */
package com.torrotro.xlrelease.repository

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem
import com.torrotro.xlrelease.domain.variables.Variable
import com.torrotro.xlrelease.domain.Release

trait VariableRepository {

  def create(variable: Variable, updatedRelease: Release): Variable

  /**
   * Declared without a result type, so this and the later write methods return Unit.
   */
  def create(variables: Seq[Variable], updatedRelease: Release)

  def update(original: Variable, updated: Variable, updatedRelease: Release)

  def update(originalList: Seq[Variable], updatedList: Seq[Variable], updatedRelease: Release)

  def delete(variableId: String, updatedRelease: Release)

  def replace(updatedRelease: Release, updatedReleaseCis: Seq[ConfigurationItem])

  def exists(variableId: String): Boolean

  def findById(variableId: String): Variable

  def findByKey(key: String, releaseId: String): Variable
}
