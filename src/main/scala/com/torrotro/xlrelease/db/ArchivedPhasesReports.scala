/*
 * Builds a query over archived phases in the reporting database and turns each matching row into a
 * PhaseDuration for reports. The query is built first with SelectArchivedPhasesBuilder, then run
 * through the reporting JdbcTemplate with a row mapper. The implicit dialect, permission enforcer
 * and role service are in implicit scope for the builder calls.
 */
package com.torrotro.xlrelease.db

import java.sql.ResultSet
import java.util.Date

import com.torrotro.deployit.security.{PermissionEnforcer, RoleService}
import com.torrotro.xlrelease.views.TimeFrame
import com.torrotro.xlrelease.db.sql.SqlBuilder.Dialect
import com.torrotro.xlrelease.db.sql.archiving.SelectArchivedPhasesBuilder
import com.torrotro.xlrelease.domain.status.PhaseStatus
import com.torrotro.xlrelease.reports.PhaseDuration
import grizzled.slf4j.Logging
import org.springframework.beans.factory.annotation.{Autowired, Qualifier}
import org.springframework.jdbc.core.JdbcTemplate
import org.springframework.jdbc.core.RowMapper
import org.springframework.stereotype.Repository

@Repository
class ArchivedPhasesReports @Autowired()(
  @Qualifier("reportingJdbcTemplate") jdbcTemplate: JdbcTemplate,
  @Qualifier("reportingSqlDialect") implicit val reportingSqlDialect: Dialect,
  implicit val permissionEnforcer: PermissionEnforcer,
  implicit val roleService: RoleService
) extends Logging {

  /**
   * Returns at most 100 completed phases, longest first; rows with a null duration are filtered
   * out in SQL, so getLong never turns a missing duration into 0.
   */
  def getTopLongestPhases(timeFrame: TimeFrame, tags: Iterable[String], from: Date, to: Date): java.util.List[PhaseDuration] = {
    val sqlQuery = new SelectArchivedPhasesBuilder()
      .withOneOfStatuses(PhaseStatus.COMPLETED.value())
      .withDatesTagsAndSecurity(timeFrame, tags, from, to)
      .withNotNull(ArchivedReleases.REPORT_PHASES_DURATION_COLUMN)
      .orderBy(s"${ArchivedReleases.REPORT_PHASES_DURATION_COLUMN} DESC")
      .limit(100L)

    // build yields SQL with placeholders and a parameter list in matching order, passed
    // positionally as an array.
    val (sql, params) = sqlQuery.build
    jdbcTemplate.query(sql, params.toArray, new RowMapper[PhaseDuration] {
      override def mapRow(rs: ResultSet, rowNum: Int): PhaseDuration = {
        // Arguments are read by column name: phase title, release title, duration, then release
        // id.
        new PhaseDuration(
          rs.getString(ArchivedReleases.REPORT_PHASES_TITLE_COLUMN),
          rs.getString(ArchivedReleases.REPORT_PHASES_RELEASE_TITLE_COLUMN),
          rs.getLong(ArchivedReleases.REPORT_PHASES_DURATION_COLUMN),
          rs.getString(ArchivedReleases.REPORT_PHASES_RELEASEID_COLUMN)
        )
      }
    })
  }
}
