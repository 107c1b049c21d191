package com.torrotro.xlrelease.reports

import com.torrotro.xlrelease.views.{Point, UserView}
import org.joda.time.DateTime

import scala.beans.BeanProperty

// The figures of the reports over archived releases; durations are in the unit they are archived in.

case class ReleaseDuration(id: String, title: String, endDate: DateTime, duration: Long)

/** The average release duration per month, and the longest releases. */
case class ReleasesDuration(averageByMonth: java.util.List[Point], longestReleases: java.util.List[ReleaseDuration])

case class CompletedReleases(completed: Long, createdFromTemplate: Long)

case class AverageAndLongestReleaseDuration(average: Long, longest: Long)

case class ReleaseAutomationData(id: String, title: String, endDate: DateTime, totalTasks: Int, automatedTasks: Int, totalDuration: Long, automatedDuration: Long)

/** How many tasks, and how much of their time, were automated, with the figures of each release. */
case class ReleasesAutomation(efficiency: ReleaseEfficiency, releases: java.util.List[ReleaseAutomationData])

class ReleaseEfficiency {
  @BeanProperty var totalAutomatedTasks: Long = 0
  @BeanProperty var totalManualTasks: Long = 0
  @BeanProperty var totalTasks: Long = 0
  @BeanProperty var totalAutomatedTimeSpent: Long = 0
  @BeanProperty var totalManualTimeSpent: Long = 0
  @BeanProperty var totalTimeSpent: Long = 0
}

case class PhaseDuration(title: String, releaseTitle: String, duration: Long, releaseId: String)

case class TaskDuration(owner: UserView, title: String, duration: Long, releaseTitle: String, phaseTitle: String, team: String, taskType: String, releaseId: String)

case class LongestTaskType(taskType: String, averageDuration: Long, containedInNumberOfReleases: Long)

case class AverageAndLongestTaskDuration(average: Long, max: Long)

case class UserParticipation(user: UserView, tasksDuration: Long, tasksCount: Int)
