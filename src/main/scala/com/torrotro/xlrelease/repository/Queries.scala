/*
 * Declares the lookups the repository layer answers, grouped by domain area into nested traits for
 * releases, dependencies, plan items, variables and tasks. Each group is reached through a
 * protected accessor that an implementing class must supply. XlrQueries routes each query object
 * to the matching group and calls one of these methods.
 */
package com.torrotro.xlrelease.repository

import java.util

import com.torrotro.xlrelease.domain._
import com.torrotro.xlrelease.domain.blackout.Blackout
import com.torrotro.xlrelease.domain.status.ReleaseStatus
import com.torrotro.xlrelease.domain.variables.Variable

trait Queries {
  protected def releaseQueries: ReleaseQueries

  trait ReleaseQueries {
    def exists(releaseId: String): Boolean

    def getTitle(releaseId: String): String

    def getStatus(releaseId: String): String

    def findByCalendarToken(calendarToken: String): Release

    def searchIdsByStatuses(statuses: Array[ReleaseStatus]): util.List[String]

    /**
     * Reached from ReleaseSearchByParams, whose parentId is passed in as folderId.
     */
    def searchByParams(page: Page, folderId: String, statuses: Array[ReleaseStatus], title: String,
                       rootReleaseId: String, ancestorId: String, autoStart: Boolean): util.List[Release]
  }

  protected def dependencyQueries: DependencyQueries

  trait DependencyQueries {
    def findByReleaseId(page: Page, releaseId: String): util.List[Dependency]
  }

  protected def planItemQueries: PlanItemQueries

  trait PlanItemQueries {
    def exists(id: String): Boolean

    def findById[T <: PlanItem](id: String, depth: Integer): T
  }

  protected def variableQueries: VariableQueries

  trait VariableQueries {
    def exists(variableId: String): Boolean

    def findByKey(variableName: String, releaseId: String): Variable
  }

  protected def taskQueries: TaskQueries

  trait TaskQueries {
    /**
     * Returns ids as a Scala Seq, while the other list lookups return java.util.List.
     */
    def findAffectedByBlackout(blackout: Blackout): Seq[String]
  }

}
