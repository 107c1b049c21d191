/*
 * Passes task reads and overdue and due-soon notices to Tasks; reads return the task without
 * decoration.
 */
package com.torrotro.xlrelease.service

import com.torrotro.xlrelease.domain.Task
import com.torrotro.xlrelease.repository.Tasks
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

/**
 * The tasks as the actors use them.
 */
@Service
class TaskService @Autowired()(tasks: Tasks) {

  def findById(taskId: String): Task = tasks.getTaskWithoutDecoration(taskId)

  /**
   * Takes the task as the caller holds it; no read happens here.
   */
  def notifyOverdueTask(task: Task): Unit = tasks.notifyOverdueTask(task)

  def notifyTaskDueSoon(task: Task): Unit = tasks.notifyTaskDueSoon(task)
}
