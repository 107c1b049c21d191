/*
 * Builds the report data from the archived release, phase and task reports. Every method passes
 * the time frame and date bounds unchanged and wraps the Java tag collection with asScala before
 * the query. Two methods each join two queries into one result: release durations with the longest
 * releases, and release efficiency with the list of automated releases.
 */
package com.torrotro.xlrelease.service

import java.util
import java.util.Date

import com.torrotro.xlrelease.db.{ArchivedPhasesReports, ArchivedReleasesReports, ArchivedTasksReports}
import com.torrotro.xlrelease.reports._
import com.torrotro.xlrelease.views.{Point, TimeFrame}
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

import scala.jdk.CollectionConverters._

/**
 * The reports over archived releases, ended within a time frame and carrying one of the tags (none
 * given: any release), as the current user may see them.
 */
@Service
class ReportService @Autowired()(releasesReports: ArchivedReleasesReports,
                                 phasesReports: ArchivedPhasesReports,
                                 tasksReports: ArchivedTasksReports) {

  /**
   * Tags arrive as a Java collection from callers; each method wraps it with asScala per call
   * rather than keeping a converted copy.
   */
  type Tags = util.Collection[String]

  def getReleaseDuration(timeFrame: TimeFrame, tags: Tags, from: Date, to: Date): ReleasesDuration =
    // Runs two queries with the same arguments and pairs the duration series with the longest
    // releases of the same frame.
    ReleasesDuration(releasesReports.getReleaseDuration(timeFrame, tags.asScala, from, to), releasesReports.getLongestReleases(timeFrame, tags.asScala, from, to))

  def getCompletedReleases(timeFrame: TimeFrame, tags: Tags, from: Date, to: Date): CompletedReleases =
    releasesReports.getCompletedReleases(timeFrame, tags.asScala, from, to)

  def getAverageAndLongestReleaseDuration(timeFrame: TimeFrame, tags: Tags, from: Date, to: Date): AverageAndLongestReleaseDuration =
    releasesReports.getAverageAndLongestReleaseDuration(timeFrame, tags.asScala, from, to)

  def getTopPeopleMostInvolved(timeFrame: TimeFrame, tags: Tags, from: Date, to: Date): util.List[UserParticipation] =
    // The tasks report names this query getTopPeopleInvolved; only the name differs.
    tasksReports.getTopPeopleInvolved(timeFrame, tags.asScala, from, to)

  def getTopLongestTasks(timeFrame: TimeFrame, tags: Tags, from: Date, to: Date): util.List[TaskDuration] =
    tasksReports.getTopLongestTasks(timeFrame, tags.asScala, from, to)

  def getTopLongestTaskTypes(timeFrame: TimeFrame, tags: Tags, from: Date, to: Date): util.List[LongestTaskType] =
    tasksReports.getTopLongestTaskTypes(timeFrame, tags.asScala, from, to)

  def getAverageAndLongestTaskDuration(timeFrame: TimeFrame, tags: Tags, from: Date, to: Date): AverageAndLongestTaskDuration =
    tasksReports.getAverageAndLongestTaskDuration(timeFrame, tags.asScala, from, to)

  def getReleaseAutomationSeries(timeFrame: TimeFrame, tags: Tags, from: Date, to: Date): ReleasesAutomation =
    // Passes a null limit, so the automation part of the result lists every completed release in
    // the frame, not a top few.
    ReleasesAutomation(tasksReports.getReleaseEfficiency(timeFrame, tags.asScala, from, to), getReleaseAutomation(timeFrame, tags, from, to, null))

  /** The completed releases, latest first, at most limit of them (null: all). */
  def getReleaseAutomation(timeFrame: TimeFrame, tags: Tags, from: Date, to: Date, limit: Integer): util.List[ReleaseAutomationData] =
    // limit is a boxed Integer so that null can reach the report query unchanged.
    releasesReports.getReleaseAutomation(timeFrame, tags.asScala, from, to, limit)

  def getTopLongestPhases(timeFrame: TimeFrame, tags: Tags, from: Date, to: Date): util.List[PhaseDuration] =
    phasesReports.getTopLongestPhases(timeFrame, tags.asScala, from, to)

  def getNumberOfReleaseByMonth(timeFrame: TimeFrame, tags: Tags, from: Date, to: Date): util.List[Point] =
    releasesReports.getNumberOfReleaseByMonth(timeFrame, tags.asScala, from, to)
}
