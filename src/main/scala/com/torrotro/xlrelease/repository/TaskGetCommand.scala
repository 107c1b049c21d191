package com.torrotro.xlrelease.repository

import com.torrotro.xlrelease.domain.Task

/**
 * Case class, so commands with equal taskId compare equal; T bounds the Task subtype.
 */
case class TaskGetCommand[T <: Task](taskId: String) extends TaskCrudCommand[T] {
}
