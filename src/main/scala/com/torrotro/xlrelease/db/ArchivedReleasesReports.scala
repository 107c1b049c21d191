/*
 * Runs reporting queries on archived releases through the reporting JdbcTemplate and turns the
 * rows into chart points and summary objects. Each public method builds its SQL with
 * SelectArchivedReleasesBuilder, which adds date, tag and permission filters, and then maps each
 * row to a result type. The two monthly reports group completed releases by the stored month-year
 * column. completeSeries then lays out one point per calendar month, trims empty months from both
 * ends and fills inner gaps with zero. Month lookups only match when the stored month-year strings
 * have the same "MM.yyyy" shape that getMonthYear produces.
 */
package com.torrotro.xlrelease.db

import java.io.StringReader
import java.nio.charset.StandardCharsets
import java.sql.{ResultSet, Timestamp}
import java.text.DateFormatSymbols
import java.util.Date

import com.torrotro.deployit.plumbing.xltype.serialization.json.JsonWithCachedProvider
import com.torrotro.deployit.security.{PermissionEnforcer, RoleService}
import com.torrotro.xlrelease.views.TimeFrame
import com.torrotro.xlrelease.db.sql.SqlBuilder.Dialect
import com.torrotro.xlrelease.db.sql._
import com.torrotro.xlrelease.db.sql.archiving.SelectArchivedReleasesBuilder
import com.torrotro.xlrelease.domain.status.ReleaseStatus
import com.torrotro.xlrelease.reports.{AverageAndLongestReleaseDuration, CompletedReleases, ReleaseAutomationData, ReleaseDuration}
import com.torrotro.xlrelease.views.Point
import grizzled.slf4j.Logging
import javax.json.JsonObject
import org.joda.time.format.DateTimeFormat
import org.joda.time.{DateTime, Months, YearMonth}
import org.springframework.beans.factory.annotation.{Autowired, Qualifier}
import org.springframework.jdbc.core.JdbcTemplate
import org.springframework.stereotype.Repository
import org.springframework.util.StreamUtils
import resource._

import scala.collection.JavaConverters._

object ArchivedReleasesReports {

  /**
   * Month names for the JVM default locale, with January at index 0. DateFormatSymbols returns
   * thirteen entries, and the last one is empty.
   */
  private lazy val months = new DateFormatSymbols().getMonths
  /**
   * Builds the key used to match month-year values from the database: a two-digit month, a dot,
   * then the year. For example, a date in March 2021 gives "03.2021".
   */
  def getMonthYear(startDate: DateTime): String = startDate.toString(DateTimeFormat.forPattern("MM").withLocale(java.util.Locale.ENGLISH)) + "." + startDate.getYear

  /**
   * Joined into one comma-separated string, so the builder gets it as a single select entry;
   * getLongestReleases uses it.
   */
  private val archivedReleasesString = Seq(
    ArchivedReleases.REPORT_RELEASES_RELEASEJSON_COLUMN, ArchivedReleases.REPORT_RELEASES_ID_COLUMN, ArchivedReleases.REPORT_RELEASES_END_DATE_COLUMN,
    ArchivedReleases.REPORT_RELEASES_TITLE_COLUMN, ArchivedReleases.REPORT_RELEASES_DURATION_COLUMN
  ).mkString(", ")

  /**
   * The select list for getReleaseAutomation: id, title, end date, plus task counts and durations
   * for manual and automated tasks.
   */
  private val getReleaseAutomationString = Seq(
    ArchivedReleases.REPORT_RELEASES_ID_COLUMN, ArchivedReleases.REPORT_RELEASES_TITLE_COLUMN, ArchivedReleases.REPORT_RELEASES_END_DATE_COLUMN,
    ArchivedReleases.REPORT_RELEASES_MANUAL_TASKS_COUNT_COLUMN, ArchivedReleases.REPORT_RELEASES_AUTOMATED_TASKS_COUNT_COLUMN,
    ArchivedReleases.REPORT_RELEASES_MANUAL_TASKS_DURATION_COLUMN, ArchivedReleases.REPORT_RELEASES_AUTOMATED_TASKS_DURATION_COLUMN
  ).mkString(", ")

  /**
   * Reads the whole blob as UTF-8 text, closing the stream even if copying fails, and then parses
   * it as one JSON object.
   */
  def getJsonFromBlob(rs: ResultSet, columnName: String): JsonObject = {
    val binaryStream = rs.getBinaryStream(columnName)

    val content = try {
      StreamUtils.copyToString(binaryStream, StandardCharsets.UTF_8)
    } finally {
      binaryStream.close()
    }

    val jsonObject: Option[JsonObject] = {
      for (reader <- managed(JsonWithCachedProvider.createReader(new StringReader(content)))) yield {
        reader.readObject()
      }
    }.opt

    // managed(...).opt closes the reader and gives None if creating or reading it threw, in which
    // case .get throws NoSuchElementException.
    jsonObject.get
  }
}

/**
 * The dialect, permission enforcer and role service are implicit vals, so they are in implicit
 * scope for the builder calls below.
 */
@Repository
class ArchivedReleasesReports @Autowired()(@Qualifier("reportingJdbcTemplate") jdbcTemplate: JdbcTemplate,
                                           @Qualifier("reportingSqlDialect") implicit val reportingSqlDialect: Dialect,
                                           implicit val permissionEnforcer: PermissionEnforcer,
                                           implicit val roleService: RoleService,
                                           archivedTasksReports: ArchivedTasksReports) extends Logging {

  /**
   * Average duration of completed releases per month. The result is empty when no month has data.
   * Otherwise x is the 1-based position in the series, not a timestamp, and the name comes from
   * the month part of the key.
   */
  def getReleaseDuration(timeFrame: TimeFrame, tags: Iterable[String], from: Date, to: Date): java.util.List[Point] = {
    val (startDate, endDate) = getStartAndEndDates(timeFrame, from, to)
    val (sql, params) = buildQueryGroupedByMonth(tags, startDate, endDate, s"AVG(${ArchivedReleases.REPORT_RELEASES_DURATION_COLUMN}) AS average", ArchivedReleases.REPORT_RELEASES_MONTH_YEAR_COLUMN)
    val presentMonths = jdbcTemplate.query(sql, params.toArray[Object], (rs: ResultSet, _: Int) => {
      rs.getString(ArchivedReleases.REPORT_RELEASES_MONTH_YEAR_COLUMN) -> rs.getFloat("average")
    }).asScala.toMap

    val result = {
      if (presentMonths.isEmpty) {
        List.empty[Point]
      } else {
        completeSeries(startDate, endDate, (monthIndex, _, monthYear) => {
          // The month number in the key picks the name. For example, "03.2021" gives 3, so the
          // name is months(2), which is "March" under an English locale.
          PointOption(ArchivedReleasesReports.months(monthYear.split('.').head.toInt - 1), monthIndex + 1, presentMonths.get(monthYear))
        })
      }
    }
    result.asJava
  }

  /**
   * Gives the 100 completed releases with the longest non-null duration, longest first.
   */
  def getLongestReleases(timeFrame: TimeFrame, tags: Iterable[String], from: Date, to: Date): java.util.List[ReleaseDuration] = {
    val sqlQuery: SelectArchivedReleasesBuilder = new SelectArchivedReleasesBuilder(Seq(ArchivedReleasesReports.archivedReleasesString))
      .withDatesTagsAndSecurity(timeFrame, tags, from, to)
      .withNotNull(ArchivedReleases.REPORT_RELEASES_DURATION_COLUMN)
      .withOneOfStatuses(Seq(ReleaseStatus.COMPLETED.value))
      .orderBy(s"${ArchivedReleases.REPORT_RELEASES_DURATION_COLUMN} DESC")
      .limit(100)

    val (sql, params) = sqlQuery.build

    jdbcTemplate.query(sql, params.toArray[Object], (rs: ResultSet, _: Int) => {
      val releaseJson = ArchivedReleasesReports.getJsonFromBlob(rs, ArchivedReleases.REPORT_RELEASES_RELEASEJSON_COLUMN)
      // The id stored in the release JSON wins over the id column when the JSON has one.
      val releaseId = if (releaseJson.containsKey("id")) {
        releaseJson.getString("id")
      } else {
        rs.getString(ArchivedReleases.REPORT_RELEASES_ID_COLUMN)
      }

      val timestamp: Timestamp = rs.getTimestamp(ArchivedReleases.REPORT_RELEASES_END_DATE_COLUMN)
      ReleaseDuration(releaseId, rs.getString(ArchivedReleases.REPORT_RELEASES_TITLE_COLUMN), new DateTime(timestamp.getTime), rs.getLong(ArchivedReleases.REPORT_RELEASES_DURATION_COLUMN))
    })
  }

  /**
   * Completed releases with an end date, newest first. The count and duration totals are sums of
   * the manual and automated values; for example, 3 manual and 5 automated tasks give a total of
   * 8, of which 5 are automated.
   */
  def getReleaseAutomation(timeFrame: TimeFrame, tags: Iterable[String], from: Date, to: Date, limit: Integer): java.util.List[ReleaseAutomationData] = {
    val sqlQuery = new SelectArchivedReleasesBuilder(Seq(ArchivedReleasesReports.getReleaseAutomationString))
      .withDatesTagsAndSecurity(timeFrame, tags, from, to)
      .withNotNull(ArchivedReleases.REPORT_RELEASES_END_DATE_COLUMN)
      .withOneOfStatuses(Seq(ReleaseStatus.COMPLETED.value))
      .orderBy(s"${ArchivedReleases.REPORT_RELEASES_END_DATE_COLUMN} DESC")

    // A null limit skips this step, so the query carries no row cap from this call.
    if (limit != null) {
      sqlQuery.limit(limit.longValue())
    }

    val (sql, params) = sqlQuery.build

    jdbcTemplate.query(sql, params.toArray[Object], (rs: ResultSet, _: Int) => {

      val manualTasksCount = rs.getInt(ArchivedReleases.REPORT_RELEASES_MANUAL_TASKS_COUNT_COLUMN)
      val automatedTasksCount = rs.getInt(ArchivedReleases.REPORT_RELEASES_AUTOMATED_TASKS_COUNT_COLUMN)

      val manualTasksDuration = rs.getLong(ArchivedReleases.REPORT_RELEASES_MANUAL_TASKS_DURATION_COLUMN)
      val automatedTasksDuration = rs.getLong(ArchivedReleases.REPORT_RELEASES_AUTOMATED_TASKS_DURATION_COLUMN)

      ReleaseAutomationData(rs.getString(ArchivedReleases.REPORT_RELEASES_ID_COLUMN), rs.getString(ArchivedReleases.REPORT_RELEASES_TITLE_COLUMN),
        new DateTime(rs.getTimestamp(ArchivedReleases.REPORT_RELEASES_END_DATE_COLUMN).getTime),
        manualTasksCount + automatedTasksCount, automatedTasksCount, manualTasksDuration + automatedTasksDuration, automatedTasksDuration)
    })
  }

  /**
   * Number of completed releases per month. Each point's x is a millisecond timestamp, and its
   * name is the English month name.
   */
  def getNumberOfReleaseByMonth(timeFrame: TimeFrame, tags: Iterable[String], from: Date, to: Date): java.util.List[Point] = {
    val (startDate, endDate) = getStartAndEndDates(timeFrame, from, to)

    val (sql, params) = buildQueryGroupedByMonth(tags, startDate, endDate, "COUNT(*) AS releaseCount", ArchivedReleases.REPORT_RELEASES_MONTH_YEAR_COLUMN)
    val presentMonths = jdbcTemplate.query(sql, params.toArray[Object], (rs: ResultSet, _: Int) => {
      val monthYear: String = rs.getString(ArchivedReleases.REPORT_RELEASES_MONTH_YEAR_COLUMN)
      monthYear -> rs.getFloat("releaseCount")
    }).asScala.toMap

    val result = {
      if (presentMonths.isEmpty) {
        List.empty[Point]
      } else {
        completeSeries(startDate, endDate, (_, currentDate, monthYear) => {
          // Midnight on the 15th in the default time zone, so the x value falls well inside its
          // month.
          val middleOfMonth = new DateTime(currentDate.getYear, currentDate.getMonthOfYear, 15, 0, 0).getMillis

          // English month name (to display on chart)
          val pointTitle: String = currentDate.toString("MMMM", java.util.Locale.ENGLISH)

          PointOption(pointTitle, middleOfMonth, presentMonths.get(monthYear))
        })
      }
    }

    result.asJava
  }

  /**
   * COUNT(column) skips nulls, so createdFromTemplate counts only releases with an origin template
   * id. The aggregate always returns exactly one row, as queryForObject needs.
   */
  def getCompletedReleases(timeFrame: TimeFrame, tags: Iterable[String], from: Date, to: Date): CompletedReleases = {
    val sqlQuery = new SelectArchivedReleasesBuilder(
      Seq(
        s"""
         |COUNT(*) AS completedReleases,
         |COUNT(${ArchivedReleases.REPORT_RELEASES_ORIGIN_TEMPLATE_ID}) AS createdFromTemplate""".stripMargin)
    ).withDatesTagsAndSecurity(timeFrame, tags, from, to)
      .withOneOfStatuses(Seq(ReleaseStatus.COMPLETED.value))

    val (sql, params) = sqlQuery.build

    jdbcTemplate.queryForObject(sql, params.toArray[Object], (rs: ResultSet, _: Int) => CompletedReleases(rs.getLong("completedReleases"), rs.getLong("createdFromTemplate")))
  }

  /**
   * Unlike the other reports, this one applies no status filter. AVG is cut to a whole number by
   * getLong, and an empty match gives SQL NULL, which getLong reads as 0.
   */
  def getAverageAndLongestReleaseDuration(timeFrame: TimeFrame, tags: Iterable[String], from: Date, to: Date): AverageAndLongestReleaseDuration = {
    val sqlQuery = new SelectArchivedReleasesBuilder(Seq(
      s"""
         |AVG(${ArchivedReleases.REPORT_RELEASES_DURATION_COLUMN}) AS averageReleaseDuration,
         |MAX(${ArchivedReleases.REPORT_RELEASES_DURATION_COLUMN}) AS longestDuration""".stripMargin))
      .withDatesTagsAndSecurity(timeFrame, tags, from, to)

    val (sql, params) = sqlQuery.build

    jdbcTemplate.queryForObject(sql, params.toArray[Object], (rs: ResultSet, _: Int) => {
      AverageAndLongestReleaseDuration(rs.getLong("averageReleaseDuration"), rs.getLong("longestDuration"))
    })
  }

  /**
   * Shared by the two monthly reports. The dates are already resolved to millis, so this uses the
   * overload without a TimeFrame. Rows with a null month-year are dropped before grouping.
   */
  private def buildQueryGroupedByMonth(tags: Iterable[String], startDate: Long, endDate: Long, selectedColumns: String*): SqlWithParameters = {
    new SelectArchivedReleasesBuilder(selectedColumns)
      .withDatesTagsAndSecurity(tags, new Date(startDate), new Date(endDate))
      .withOneOfStatuses(Seq(ReleaseStatus.COMPLETED.value))
      .withNotNull(ArchivedReleases.REPORT_RELEASES_MONTH_YEAR_COLUMN)
      .groupBy(ArchivedReleases.REPORT_RELEASES_MONTH_YEAR_COLUMN)
      .build
  }

  /**
   * TimeFrame turns the requested range into start and end millis. The from and to dates reach the
   * result only through TimeFrame.
   */
  private def getStartAndEndDates(timeFrame: TimeFrame, from: Date, to: Date): (Long, Long) = {
    (timeFrame.getStartDate(from), timeFrame.getEndDate(to))
  }

  /**
   * Builds one PointOption per calendar month and trims months without data from both ends. For
   * example, from 10 January to 2 April gives January through April; if only February and April
   * have data, the result is February, March with 0, and April.
   */
  private def completeSeries(startDate: Long, endDate: Long, makePoint: (Int, DateTime, String) => PointOption): List[Point] = {
    // The months from the start's month to the end's, whatever their days. The inclusive range
    // below then yields monthsCount + 1 points, one per month starting at the start month.
    val monthsCount = Months.monthsBetween(new YearMonth(startDate), new YearMonth(endDate)).getMonths
    // Make a point for each month between start and end - to make sure we have a continuous serie of points (a point for every month)
    // If we have no points for a month, the chart could look bad
    val serie = for (monthIndex <- 0 to monthsCount) yield {
      // plusMonths clamps the day, so a 31 January start plus one month lands on the last day of
      // February and still falls in the intended month.
      val currentDate = new DateTime(startDate).plusMonths(monthIndex)
      // This key is what makePoint uses to look up the month's value.
      val monthYear = ArchivedReleasesReports.getMonthYear(currentDate)
      makePoint(monthIndex, currentDate, monthYear)
    }
    // remove points from non-existing data (like when there was no releases yet)
    // so move start and end date while points are empty
    val trimmedSerie = serie.dropWhile(point => point.y.isEmpty).reverse.dropWhile(point => point.y.isEmpty).reverse.
      // and convert to points, using 0 for months without data
      map(p => Point(p.name, p.x, p.y.getOrElse(0)))

    // The result is empty if no month in the range found a value, even when the query returned
    // rows.
    trimmedSerie.toList
  }

  /**
   * y is None for a month with no row, which lets completeSeries tell a missing month from a real
   * zero before it fills in 0.
   */
  case class PointOption(name: String, x: Float, y: Option[Float])

}
