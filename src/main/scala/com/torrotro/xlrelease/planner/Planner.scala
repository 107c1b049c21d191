package com.torrotro.xlrelease.planner

import com.torrotro.xlrelease.domain.{ParallelGroup, PlanItem}
import org.joda.time.{DateTime, Duration}

import scala.jdk.CollectionConverters._

/**
 * A plan item as the planner sees it: its children, whether they run side by side, and the start and
 * end that the planner gives it.
 */
class PlannerReleaseItem(val item: PlanItem, val children: Seq[PlannerReleaseItem], val parallel: Boolean) {
  var startDate: DateTime = _
  var endDate: DateTime = _

  def getDuration: Duration = if (startDate == null) Duration.ZERO else new Duration(startDate, endDate)

  /** What the item takes by itself: its planned duration, or the time from its scheduled start to its due date. */
  private[planner] def ownDuration: Duration =
    if (item.getPlannedDuration != null) Duration.standardSeconds(item.getPlannedDuration.longValue)
    else if (item.getScheduledStartDate != null && item.getDueDate != null) new Duration(item.getScheduledStartDate.getTime, item.getDueDate.getTime)
    else Duration.ZERO
}

object PlannerReleaseItem {
  def transform(item: PlanItem): PlannerReleaseItem =
    new PlannerReleaseItem(item, item.getChildren.asScala.map(child => transform(child)).toSeq, item.isInstanceOf[ParallelGroup])
}

case class PlannerReleaseTree(root: PlannerReleaseItem)

/**
 * Plans a release from a start: phases and the tasks of a phase or sequential group run one after
 * the other, the tasks of a parallel group side by side; an item lasts its own duration or as long
 * as its children, whichever is longer.
 */
object Planner {

  def makePlan(tree: PlannerReleaseTree, start: DateTime): Unit = plan(tree.root, start)

  private def plan(item: PlannerReleaseItem, start: DateTime): DateTime = {
    item.startDate = start
    val childrenEnd = if (item.parallel) item.children.map(plan(_, start)).foldLeft(start)(later)
    else item.children.foldLeft(start)((childStart, child) => plan(child, childStart))
    item.endDate = later(start.plus(item.ownDuration), childrenEnd)
    item.endDate
  }

  private def later(a: DateTime, b: DateTime): DateTime = if (b.isAfter(a)) b else a
}
