package com.torrotro.xlrelease.security

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem
import com.torrotro.deployit.security.permission.Permission
import com.torrotro.deployit.security.{PermissionEnforcer, Permissions, RoleService}
import com.torrotro.xlrelease.domain.{Task, Team}
import com.torrotro.xlrelease.repository.{Ids, Teams}
import org.springframework.security.access.AccessDeniedException
import org.springframework.stereotype.Component

import scala.jdk.CollectionConverters._
import scala.util.Try

/**
 * Decides what the current user may see and do: an admin sees and may do everything; others get, on
 * a release or template, the permissions of its teams that they are a member of (by name or role).
 */
@Component
class PermissionChecker(permissionEnforcer: PermissionEnforcer, teams: Teams, roleService: RoleService) {

  private def isAdmin: Boolean = permissionEnforcer.isAdmin(Permissions.getAuthentication)

  def canView(id: String): Boolean =
    !Ids.isReleaseId(id) || isAdmin ||
      teamPermissions(id).exists(Set(XLReleasePermissions.VIEW_RELEASE, XLReleasePermissions.VIEW_TEMPLATE).map(_.getPermissionName))

  def checkView(id: String): Unit =
    if (!canView(id)) throw new AccessDeniedException(s"You do not have view permission on [$id]")

  /** A global permission: only an admin holds one. */
  def check(permission: Permission): Unit =
    if (!isAdmin) throw new AccessDeniedException(s"You do not have $permission permission")

  def filterViewables[T <: ConfigurationItem](items: java.util.List[T]): java.util.List[T] =
    items.asScala.filter(item => canView(item.getId)).asJava

  /** Whether the current user has the permission on the release or template that holds the item. */
  def hasPermission(permission: Permission, ciId: String): Boolean =
    isAdmin || teamPermissions(ciId).contains(permission.getPermissionName)

  /** The permissions of the current user on the release or template that holds the item. */
  def getPermissions(ciId: String): Set[String] =
    if (isAdmin) (XLReleasePermissions.getReleasePermissions.asScala ++ XLReleasePermissions.getTemplateOnlyPermissions.asScala).toSet
    else teamPermissions(ciId)

  /** The owner of a task may update it, and so may whoever may edit the tasks of its release. */
  def checkHasPermissionsToUpdateTask(task: Task): Unit =
    if (!(isCurrentUser(task.getOwner) || hasPermission(XLReleasePermissions.EDIT_RELEASE_TASK, task.getId)))
      throw new AccessDeniedException(s"You do not have permission to update task [${task.getId}]")

  private def isCurrentUser(name: String): Boolean =
    name != null && name == Permissions.getAuthenticatedUserName

  private def teamPermissions(ciId: String): Set[String] =
    Try(Ids.releaseIdFrom(ciId)).toOption.toSeq
      .flatMap(releaseId => teams.getEffectiveTeams(releaseId).asScala)
      .filter(isMember)
      .flatMap(_.getPermissions.asScala).toSet

  private def isMember(team: Team): Boolean = {
    val authentication = Permissions.getAuthentication
    authentication != null && (team.getMembers.contains(authentication.getName) ||
      roleService.getRolesFor(authentication).asScala.exists(team.getRoles.contains))
  }
}
