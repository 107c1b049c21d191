package com.torrotro.xlrelease.service

import com.torrotro.deployit.plugin.api.reflect.Type
import com.torrotro.deployit.repository.{RepositoryService, SearchParameters}
import com.torrotro.deployit.security.{PermissionEnforcer, Permissions}
import com.torrotro.xlrelease.domain.{Task, TaskAccess}
import org.springframework.security.access.AccessDeniedException
import org.springframework.stereotype.Service

import scala.jdk.CollectionConverters._

/**
 * Who may use which kind of task: a kind named by a task access item is for admins and the roles it
 * names; any other kind is for everyone.
 */
@Service
class TaskAccessService(repositoryService: RepositoryService, permissionEnforcer: PermissionEnforcer) {

  def checkIfAuthenticatedUserCanUseTask(task: Task): Unit = {
    val authentication = Permissions.getAuthentication
    val accesses = repositoryService.listEntities[TaskAccess](new SearchParameters().setType(Type.valueOf(classOf[TaskAccess])).setParent(TaskAccess.ROOT))
      .asScala.filter(_.getTaskType == task.getTaskType.toString)
    val allowed = accesses.isEmpty || permissionEnforcer.isAdmin(authentication) || (authentication != null &&
      authentication.getAuthorities.asScala.exists(authority => accesses.exists(_.getRoles.contains(authority.getAuthority))))
    if (!allowed) throw new AccessDeniedException(s"You may not use tasks of type ${task.getTaskType}")
  }
}
