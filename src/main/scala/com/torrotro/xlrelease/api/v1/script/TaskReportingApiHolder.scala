/*
 * Builds one shared TaskReportingApi on the first apply call and hands back that same object on
 * every later call.
 */
package com.torrotro.xlrelease.api.v1.script

import com.torrotro.xlrelease.api.v1.TaskReportingApi
import com.torrotro.xlrelease.security.{FacetPermissionChecker, PermissionChecker}
import com.torrotro.xlrelease.service.FacetService

object TaskReportingApiHolder {

  private var instance: TaskReportingApi = _

  def apply(facetService: FacetService,
            permissions: PermissionChecker,
            facetPermissions: FacetPermissionChecker): TaskReportingApi = {
    // Arguments to calls after the first are ignored, so the services passed first stay in use.
    if (instance == null) {
      instance = new TaskReportingApi(facetService, permissions, facetPermissions)
    }
    instance
  }

}
