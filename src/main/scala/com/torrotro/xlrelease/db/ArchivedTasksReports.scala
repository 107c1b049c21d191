/*
 * Runs reporting queries against archived task data and maps the rows into report objects. Each
 * public method sets up a SelectArchivedTasksBuilder with its select list, filters, grouping,
 * ordering and limit, and turns it into an SQL string plus parameters. It runs that SQL through
 * the reporting JdbcTemplate and maps each row with a lambda. The dialect, permission enforcer and
 * role service are implicit vals, so they are in implicit scope for the builder calls made here.
 */
package com.torrotro.xlrelease.db

import java.util.Date

import com.torrotro.deployit.security.{PermissionEnforcer, RoleService}
import com.torrotro.xlrelease.views.TimeFrame
import com.torrotro.xlrelease.db.ArchivedReleases._
import com.torrotro.xlrelease.db.sql.SqlBuilder.Dialect
import com.torrotro.xlrelease.db.sql.archiving.SelectArchivedTasksBuilder
import com.torrotro.xlrelease.domain.status.ReleaseStatus
import com.torrotro.xlrelease.domain.status.TaskStatus
import com.torrotro.xlrelease.reports.{AverageAndLongestTaskDuration, LongestTaskType, ReleaseEfficiency, TaskDuration, UserParticipation}
import com.torrotro.xlrelease.views.converters.UserViewConverter
import grizzled.slf4j.Logging
import org.springframework.beans.factory.annotation.{Autowired, Qualifier}
import org.springframework.jdbc.core.JdbcTemplate
import org.springframework.stereotype.Repository

@Repository
class ArchivedTasksReports @Autowired()(@Qualifier("reportingJdbcTemplate") jdbcTemplate: JdbcTemplate,
                                        @Qualifier("reportingSqlDialect") implicit val reportingSqlDialect: Dialect,
                                        implicit val permissionEnforcer: PermissionEnforcer,
                                        implicit val roleService: RoleService,
                                        viewConverter: UserViewConverter)
  extends Logging {

  /**
   * Returns at most 100 tasks with status COMPLETED or COMPLETED_IN_ADVANCE, longest first. Rows
   * with a null duration are excluded so they cannot affect the ordering.
   */
  def getTopLongestTasks(timeFrame: TimeFrame, tags: Iterable[String], from: Date, to: Date): java.util.List[TaskDuration] = {

    val sqlQuery = new SelectArchivedTasksBuilder("*")
      .withOneOfStatuses(TaskStatus.COMPLETED.value, TaskStatus.COMPLETED_IN_ADVANCE.value)
      .withDatesTagsAndSecurity(timeFrame, tags, from, to)
      .withNotNull(REPORT_TASKS_DURATION_COLUMN)
      .orderBy(s"$REPORT_TASKS_DURATION_COLUMN DESC")
      .limit(100)

    // build yields the SQL and its positional parameters, which are turned into an Object array
    // for JdbcTemplate.
    val (sql, params) = sqlQuery.build

    jdbcTemplate.query(sql, params.toArray[Object], (rs: java.sql.ResultSet, _: Int) => {
      // The stored owner string is turned into a user view, while every other field is copied
      // straight from its column.
      new TaskDuration(viewConverter.toUserView(rs.getString(REPORT_TASKS_OWNER_COLUMN)),
        rs.getString(REPORT_TASKS_TITLE_COLUMN),
        rs.getLong(REPORT_TASKS_DURATION_COLUMN),
        rs.getString(REPORT_TASKS_RELEASE_TITLE_COLUMN),
        rs.getString(REPORT_TASKS_PHASE_TITLE_COLUMN),
        rs.getString(REPORT_TASKS_TEAM_COLUMN),
        rs.getString(REPORT_TASKS_TASK_TYPE_COLUMN),
        rs.getString(REPORT_TASKS_RELEASEID_COLUMN)
      )
    })
  }

  /**
   * Groups tasks by type, ranks the types by average duration and counts the distinct releases
   * that contain each type. Null types are dropped, so they never form their own group.
   */
  def getTopLongestTaskTypes(timeFrame: TimeFrame, tags: Iterable[String], from: Date, to: Date): java.util.List[LongestTaskType] = {
    val sqlQuery = new SelectArchivedTasksBuilder(
      s"""
         |$REPORT_TASKS_TASK_TYPE_COLUMN,
         |AVG($REPORT_TASKS_DURATION_COLUMN) AS averageDuration,
         |COUNT(DISTINCT $REPORT_RELEASES_ID_COLUMN) AS containedInNumberOfReleases""".stripMargin)
      .withDatesTagsAndSecurity(timeFrame, tags, from, to)
      .withNotNull(REPORT_TASKS_TASK_TYPE_COLUMN)
      .groupBy(REPORT_TASKS_TASK_TYPE_COLUMN)
      .orderBy(s"AVG($REPORT_TASKS_DURATION_COLUMN) DESC")
      .limit(100)

    val (sql, params) = sqlQuery.build

    jdbcTemplate.query(sql, params.toArray[Object], (rs: java.sql.ResultSet, _: Int) => {
      new LongestTaskType(rs.getString(REPORT_TASKS_TASK_TYPE_COLUMN),
        rs.getLong("averageDuration"),
        rs.getLong("containedInNumberOfReleases")
      )
    })
  }

  /**
   * Because this is an aggregate without GROUP BY, the query yields exactly one row, which
   * queryForObject needs. If no task matches, AVG and MAX are SQL NULL and getLong returns 0 for
   * both.
   */
  def getAverageAndLongestTaskDuration(timeFrame: TimeFrame, tags: Iterable[String], from: Date, to: Date): AverageAndLongestTaskDuration = {
    val sqlQuery = new SelectArchivedTasksBuilder(
      s"""
         |AVG($REPORT_TASKS_DURATION_COLUMN) AS averageTaskDuration,
         |MAX($REPORT_TASKS_DURATION_COLUMN) AS maxTaskDuration
         |""".stripMargin)
      .withDatesTagsAndSecurity(timeFrame, tags, from, to)

    val (sql, params) = sqlQuery.build

    jdbcTemplate.queryForObject(sql, params.toArray[Object], (rs: java.sql.ResultSet, _: Int) => {
      new AverageAndLongestTaskDuration(
        rs.getLong("averageTaskDuration"),
        rs.getLong("maxTaskDuration")
      )
    })
  }

  def getReleaseEfficiency(timeFrame: TimeFrame, tags: Iterable[String], from: Date, to: Date): ReleaseEfficiency = {
    // The time frame sets the real date bounds from the caller's from and to. These bounds are
    // then passed directly to countTasks.
    val startDate = new Date(timeFrame.getStartDate(from))
    val endDate = new Date(timeFrame.getEndDate(to))

    // Partially applies countTasks with the shared filters, so only the automated flag changes
    // between the two calls below.
    val taskCounter = countTasks(tags, startDate, endDate)(_)

    val (automatedTasksCount, automatedTasksDuration) = taskCounter(true)
    val (manualTasksCount, manualTasksDuration) = taskCounter(false)

    val releaseEfficiency = new ReleaseEfficiency()

    releaseEfficiency.setTotalAutomatedTasks(automatedTasksCount)
    releaseEfficiency.setTotalManualTasks(manualTasksCount)
    // Totals are plain sums of the two partitions, for example 3 automated plus 5 manual tasks
    // gives 8.
    releaseEfficiency.setTotalTasks(automatedTasksCount + manualTasksCount)

    releaseEfficiency.setTotalAutomatedTimeSpent(automatedTasksDuration)
    releaseEfficiency.setTotalManualTimeSpent(manualTasksDuration)
    releaseEfficiency.setTotalTimeSpent(automatedTasksDuration + manualTasksDuration)

    releaseEfficiency
  }

  /**
   * Returns the count and the summed duration of tasks with the given automated flag in COMPLETED
   * releases. Unlike the other reports, it does not filter on task status and uses the date-only
   * overload of the filter. SUM over no rows is NULL, which getLong reads as 0.
   */
  private def countTasks(tags: Iterable[String], startDate: Date, endDate: Date)(automated: Boolean): (Long, Long) = {
    val query: SelectArchivedTasksBuilder = new SelectArchivedTasksBuilder("COUNT(*) as tasksCount", s"SUM($REPORT_TASKS_DURATION_COLUMN) as tasksDuration")
      .withDatesTagsAndSecurity(tags, startDate, endDate)
      .withAutomated(automated)
      .withReleaseStatus(ReleaseStatus.COMPLETED)

    val (sql, params) = query.build

    jdbcTemplate.queryForObject(sql, params.toArray[Object], (rs: java.sql.ResultSet, _: Int) => {
      (rs.getLong("tasksCount"), rs.getLong("tasksDuration"))
    })
  }

  /**
   * Ranks task owners by the total duration of their completed tasks and keeps the top 100. Each
   * row carries the owner's task count and total time.
   */
  def getTopPeopleInvolved(timeFrame: TimeFrame, tags: Iterable[String], from: Date, to: Date): java.util.List[UserParticipation] = {

    val query: SelectArchivedTasksBuilder = new SelectArchivedTasksBuilder("COUNT(*) as tasksCount", s"SUM($REPORT_TASKS_DURATION_COLUMN) as tasksDuration, $REPORT_TASKS_OWNER_COLUMN")
      .withOneOfStatuses(TaskStatus.COMPLETED.value, TaskStatus.COMPLETED_IN_ADVANCE.value)
      .withDatesTagsAndSecurity(timeFrame, tags, from, to)
      .groupBy(REPORT_TASKS_OWNER_COLUMN)
      .orderBy("tasksDuration DESC")
      .limit(100)

    val (sql, params) = query.build

    jdbcTemplate.query(sql, params.toArray[Object], (rs: java.sql.ResultSet, _: Int) => {
      // The count is read as an Int to match the UserParticipation constructor, and the duration
      // is read as a Long.
      val tasksCount = rs.getInt("tasksCount")
      val tasksDuration = rs.getLong("tasksDuration")
      val taskOwner = rs.getString(REPORT_TASKS_OWNER_COLUMN)
      new UserParticipation(viewConverter.toUserView(taskOwner), tasksDuration, tasksCount)
    })
  }

}
