/*
 * Answers read-only lookups on releases, dependencies, plan items, variables and tasks through the
 * repository service. Each query group is an anonymous object built on shared private helpers.
 * ofType builds search parameters for a class, search runs them and drops backup-task ids, isA
 * checks existence and then runtime type, and paged slices a list. Several lookups search
 * shallowly and read the results again at the depth the caller asked for.
 */
package com.torrotro.xlrelease.repository

import java.util

import com.torrotro.deployit.plugin.api.reflect.Type
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem
import com.torrotro.deployit.repository.{RepositoryService, SearchParameters}
import com.torrotro.xlrelease.domain._
import com.torrotro.xlrelease.domain.blackout.Blackout
import com.torrotro.xlrelease.domain.status.ReleaseStatus
import com.torrotro.xlrelease.domain.variables.Variable
import com.torrotro.xlrelease.variable.VariableHelper
import org.springframework.stereotype.Component

import scala.jdk.CollectionConverters._
import scala.reflect.ClassTag

/**
 * The release store's lookups on the CI store. The tasks that releases keep as backups are left
 * out of every search.
 */
@Component
class RepositoryXlrQueries(repositoryService: RepositoryService) extends XlrQueries {

  private def search[T <: ConfigurationItem](parameters: SearchParameters): Seq[T] =
    repositoryService.listEntities[T](parameters).asScala.toSeq.filterNot(ci => RepositoryXlrQueries.isBackup(ci.getId))

  private def ofType[T: ClassTag] = new SearchParameters().setType(Type.valueOf(implicitly[ClassTag[T]].runtimeClass))

  /**
   * The exists check runs first, so a missing id gives false without a read. The item is read at
   * depth 0, which is enough to test its runtime class.
   */
  private def isA[T: ClassTag](id: String): Boolean =
    repositoryService.exists(id) && implicitly[ClassTag[T]].runtimeClass.isInstance(repositoryService.read[ConfigurationItem](id, 0))

  private def paged[T](items: Seq[T], page: Page): Seq[T] =
    // A negative resultsPerPage turns paging off. Otherwise page 2 with 10 per page drops 20 items
    // and takes 10. The offset is multiplied as a BigInt and capped at Int.MaxValue, so a large
    // page number cannot overflow.
    if (page.resultsPerPage < 0) items
    else items.drop((BigInt(page.page) * page.resultsPerPage).min(Int.MaxValue).toInt).take(page.resultsPerPage.min(Int.MaxValue).toInt)

  override protected val releaseQueries: ReleaseQueries = new ReleaseQueries {
    override def exists(releaseId: String): Boolean = isA[Release](releaseId)

    override def getTitle(releaseId: String): String = repositoryService.read[Release](releaseId, 0).getTitle

    override def getStatus(releaseId: String): String = Option(repositoryService.read[Release](releaseId, 0).getStatus).map(_.name).orNull

    override def findByCalendarToken(calendarToken: String): Release =
      search[Release](ofType[Release].addProperty("calendarLinkToken", calendarToken).setDepth(Integer.MAX_VALUE)).headOption.orNull

    override def searchIdsByStatuses(statuses: Array[ReleaseStatus]): util.List[String] =
      // Runs one search per status and joins the results in the order of the array, so a repeated
      // status repeats its ids.
      statuses.toSeq.flatMap(status => search[Release](ofType[Release].addProperty("status", status.name).setDepth(0))).map(_.getId).asJava

    override def searchByParams(page: Page, folderId: String, statuses: Array[ReleaseStatus], title: String, rootReleaseId: String,
                                ancestorId: String, autoStart: Boolean): util.List[Release] = {
      // The repository matches folder, ancestor, root release and autoStart. Status and title are
      // checked in memory, where null means no filter and the title must match exactly. A false
      // autoStart adds no condition.
      val parameters = ofType[Release].setParent(folderId).setAncestor(ancestorId).setDepth(0)
      Option(rootReleaseId).foreach(parameters.addProperty("rootReleaseId", _))
      if (autoStart) parameters.addProperty("autoStart", "true")
      val found = search[Release](parameters)
        .filter(release => statuses == null || statuses.contains(release.getStatus))
        .filter(release => title == null || title == release.getTitle)
      // Paging comes after the in-memory filters. Only the releases on the page are read again at
      // page.depth, because the search ran at depth 0.
      paged(found, page).map(release => repositoryService.read[Release](release.getId, page.depth)).asJava
    }
  }

  override protected val dependencyQueries: DependencyQueries = new DependencyQueries {
    override def findByReleaseId(page: Page, releaseId: String): util.List[Dependency] =
      paged(search[Dependency](ofType[Dependency].setAncestor(releaseId).setDepth(page.depth)), page).asJava
  }

  override protected val planItemQueries: PlanItemQueries = new PlanItemQueries {
    override def exists(id: String): Boolean = isA[PlanItem](id)

    override def findById[T <: PlanItem](id: String, depth: Integer): T = repositoryService.read[T](id, depth.intValue)
  }

  override protected val variableQueries: VariableQueries = new VariableQueries {
    override def exists(variableId: String): Boolean = isA[Variable](variableId)

    override def findByKey(variableName: String, releaseId: String): Variable =
      // Variable syntax is stripped from the name before it is matched against key. Only direct
      // children of the release are searched, and null is returned when nothing matches.
      search[Variable](ofType[Variable].setParent(releaseId).addProperty("key", VariableHelper.withoutVariableSyntax(variableName))).headOption.orNull
  }

  override protected val taskQueries: TaskQueries = new TaskQueries {
    /** The tasks of releases, not yet done, whose planned time overlaps the blackout. */
    override def findAffectedByBlackout(blackout: Blackout): Seq[String] = {
      // Caches each release's status by release id. getOrElseUpdate reads a release only on a
      // miss, so many tasks of one release cost a single read.
      val releaseStatuses = scala.collection.mutable.Map[String, ReleaseStatus]()
      def inRelease(task: Task) = releaseStatuses.getOrElseUpdate(Ids.releaseIdFrom(task.getId),
        repositoryService.read[Release](Ids.releaseIdFrom(task.getId), 0).getStatus) != ReleaseStatus.TEMPLATE
      search[Task](ofType[Task].setDepth(0)).filter { task =>
        val start = task.getScheduledStartDate
        // A task with no due date counts as one instant at its start. The overlap test is strict:
        // for a blackout from 10:00 to 12:00, a task from 12:00 to 13:00 is left out, but one at
        // 11:00 with no due date is kept. inRelease comes last, so releases are looked up only for
        // tasks that pass the other checks.
        val end = Option(task.getDueDate).getOrElse(start)
        start != null && !task.isDone && start.before(blackout.getEndDate) && end.after(blackout.getStartDate) && inRelease(task)
      }.map(_.getId)
    }
  }
}

object RepositoryXlrQueries {
  /**
   * Matches the backup node name as a whole path segment between slashes, anywhere in the id.
   */
  def isBackup(id: String): Boolean = id.contains(s"/${TaskBackup.BACKUP_NODE_NAME}/")
}
