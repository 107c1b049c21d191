package com.torrotro.xlrelease.domain.utils

import com.torrotro.xlrelease.domain.Task
import com.torrotro.xlrelease.repository.CiCloneHelper

/**
 * Copies of tasks that do not share their release with the original.
 */
object ReleaseCloneHelper {

  /** The task in a copy of its release (the task alone when it is in none). */
  def clone[T <: Task](task: T): T = Option(task.getRelease) match {
    case Some(release) => CiCloneHelper.cloneCi(release).getTask(task.getId).asInstanceOf[T]
    case None => CiCloneHelper.cloneCi(task)
  }
}
