/*
 * Turns a typed query object into a call on the matching Queries group and returns that call's
 * result as the query's declared type. The query method matches on the query's category and hands
 * it to one handler per category. Each handler then matches on the concrete case class and passes
 * that class's fields to the group method. The asInstanceOf casts are needed because the match
 * does not refine the generic result type.
 */
package com.torrotro.xlrelease.repository

import com.torrotro.xlrelease.domain.PlanItem

trait XlrQueries extends Queries {
  def query[R](query: XlrRepositoryQuery[R]): R = (query match {
    case q: ReleaseRepositoryQuery[R] => handleReleaseQuery(q)
    case q: PlanItemQuery[R] => handlePlanItemQueries(q)
    case q: DependencyQuery[R] => handleDependencyQueries(q)
    case q: VariableQuery[R] => handleVariableQuery(q)
    case q: TaskQuery[R] => handleTaskQuery(q)
  }).asInstanceOf[R]

  def handlePlanItemQueries[T](query: PlanItemQuery[T]): T = (query match {
    // Fetches the item as PlanItem at the query's depth, which defaults to 1, and only the outer
    // cast applies the query's own type.
    case q: PlanItemByIdQuery[_] => planItemQueries.findById[PlanItem](q.id, q.depth)
    case q: PlanItemExistsQuery => planItemQueries.exists(q.id)
  }).asInstanceOf[T]

  def handleDependencyQueries[T](query: DependencyQuery[T]): T = (query match {
    case q: DependencyFindByReleaseId => dependencyQueries.findByReleaseId(q.page, q.releaseId)
  }).asInstanceOf[T]

  def handleReleaseQuery[T](query: ReleaseRepositoryQuery[T]): T = (query match {
    case q: ReleaseExistsQuery => releaseQueries.exists(q.releaseId)
    case q: ReleaseGetTitleQuery => releaseQueries.getTitle(q.releaseId)
    case q: ReleaseGetStatusQuery => releaseQueries.getStatus(q.releaseId)
    case q: ReleaseFindByCalendarTokenQuery => releaseQueries.findByCalendarToken(q.calendarToken)
    case q: ReleaseIdsByStatusesQuery => releaseQueries.searchIdsByStatuses(q.statuses)
    // The query's parentId fills the folderId parameter.
    case q: ReleaseSearchByParams => releaseQueries.searchByParams(q.page, q.parentId, q.statuses, q.title, q.rootReleaseId, q.ancestorId, q.autoStart)
  }).asInstanceOf[T]

  def handleVariableQuery[T](query: VariableQuery[T]): T = (query match {
    case q: VariableExistsQuery => variableQueries.exists(q.variableId)
    case q: VariableFindByKeyQuery => variableQueries.findByKey(q.variableName, q.releaseId)
  }).asInstanceOf[T]

  def handleTaskQuery[T](query: TaskQuery[T]): T = (query match {
    case q: TasksAffectedByBlackout => taskQueries.findAffectedByBlackout(q.blackout)
  }).asInstanceOf[T]
}
