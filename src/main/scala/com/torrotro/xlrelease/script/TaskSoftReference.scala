package com.torrotro.xlrelease.script

import java.lang.ref.SoftReference

import com.torrotro.xlrelease.domain.Task

/**
 * A task held softly: read again by its id once the memory it took was needed elsewhere.
 */
class TaskSoftReference[T <: Task](task: T, load: String => T) {

  val taskId: String = task.getId

  @volatile private var reference = new SoftReference[T](task)

  def get(): T = Option(reference.get).getOrElse {
    val loaded = load(taskId)
    reference = new SoftReference[T](loaded)
    loaded
  }
}
