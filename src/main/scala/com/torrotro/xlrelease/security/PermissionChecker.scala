package com.torrotro.xlrelease.security

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem
import com.torrotro.deployit.security.{PermissionEnforcer, Permissions}
import com.torrotro.deployit.security.permission.Permission
import com.torrotro.xlrelease.repository.Ids
import org.springframework.security.access.AccessDeniedException
import org.springframework.stereotype.Component

import scala.jdk.CollectionConverters._

/**
 * Decides what the current user may see: an admin sees every release.
 */
@Component
class PermissionChecker(permissionEnforcer: PermissionEnforcer) {

  private def isAdmin: Boolean = permissionEnforcer.isAdmin(Permissions.getAuthentication)

  def canView(id: String): Boolean = !Ids.isReleaseId(id) || isAdmin

  def checkView(id: String): Unit =
    if (!canView(id)) throw new AccessDeniedException(s"You do not have view permission on [$id]")

  /** A global permission: only an admin holds one. */
  def check(permission: Permission): Unit =
    if (!isAdmin) throw new AccessDeniedException(s"You do not have $permission permission")

  def filterViewables[T <: ConfigurationItem](items: java.util.List[T]): java.util.List[T] =
    items.asScala.filter(item => canView(item.getId)).asJava
}
