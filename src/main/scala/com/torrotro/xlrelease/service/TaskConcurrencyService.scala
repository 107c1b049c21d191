package com.torrotro.xlrelease.service

import java.util.Date

import com.torrotro.deployit.security.Permissions
import com.torrotro.xlrelease.domain.Task
import org.springframework.stereotype.Service

/**
 * The last modification of a task (when and by whom), which tells concurrent edits apart.
 */
@Service
class TaskConcurrencyService {

  def updateLastModifiedDetails(task: Task): Unit = {
    task.setLastModifiedDate(new Date)
    task.setLastModifiedBy(Option(Permissions.getAuthentication).map(_.getName).orNull)
  }
}
