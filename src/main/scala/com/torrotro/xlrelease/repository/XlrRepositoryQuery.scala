package com.torrotro.xlrelease.repository

import java.util

import com.torrotro.xlrelease.domain._
import com.torrotro.xlrelease.domain.blackout.Blackout
import com.torrotro.xlrelease.domain.status.ReleaseStatus
import com.torrotro.xlrelease.domain.variables.Variable

/**
 * Sealed, so every query type is declared in this file and the compiler can warn about cases
 * XlrQueries does not handle.
 */
sealed trait XlrRepositoryQuery[T]

sealed trait ReleaseRepositoryQuery[T] extends XlrRepositoryQuery[T]

case class ReleaseExistsQuery(releaseId: String) extends ReleaseRepositoryQuery[Boolean]

case class ReleaseGetTitleQuery(releaseId: String) extends ReleaseRepositoryQuery[String]

case class ReleaseGetStatusQuery(releaseId: String) extends ReleaseRepositoryQuery[String]

case class ReleaseFindByCalendarTokenQuery(calendarToken: String) extends ReleaseRepositoryQuery[Release]

/**
 * Case-class equality compares arrays by reference, so two queries with equal status arrays are
 * not equal.
 */
case class ReleaseIdsByStatusesQuery(statuses: Array[ReleaseStatus]) extends ReleaseRepositoryQuery[util.List[String]]

/**
 * A page of the releases under a folder (parentId) or anywhere below an ancestor whose status is one
 * of the given ones; a null title, root release id or ancestor does not filter, autoStart = true
 * keeps only the releases that start at their scheduled start date.
 */
case class ReleaseSearchByParams(page: Page, parentId: String, statuses: Array[ReleaseStatus], title: String, rootReleaseId: String,
                                 ancestorId: String, autoStart: Boolean) extends ReleaseRepositoryQuery[util.List[Release]] with PageableQuery

sealed trait PlanItemQuery[T] extends XlrRepositoryQuery[T]

case class PlanItemExistsQuery(id: String) extends PlanItemQuery[Boolean]

/**
 * Only the caller chooses T; it is not checked at runtime.
 */
case class PlanItemByIdQuery[T <: PlanItem](id: String, depth: Integer = 1) extends PlanItemQuery[T]

sealed trait DependencyQuery[T] extends XlrRepositoryQuery[T]

case class DependencyFindByReleaseId(page: Page, releaseId: String) extends DependencyQuery[util.List[Dependency]]

sealed trait VariableQuery[T] extends XlrRepositoryQuery[T]

case class VariableExistsQuery(variableId: String) extends VariableQuery[Boolean]

case class VariableFindByKeyQuery(variableName: String, releaseId: String) extends VariableQuery[Variable]

sealed trait TaskQuery[T] extends XlrRepositoryQuery[T]

case class TasksAffectedByBlackout(blackout: Blackout) extends TaskQuery[Seq[String]]
