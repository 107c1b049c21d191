package com.torrotro.xlrelease.db.sql.archiving

import java.util.Date

import com.torrotro.deployit.security.{PermissionEnforcer, Permissions, RoleService}
import com.torrotro.xlrelease.db.ArchivedReleases._
import com.torrotro.xlrelease.db.sql.SqlBuilder.Dialect
import com.torrotro.xlrelease.db.sql.SqlWithParameters
import com.torrotro.xlrelease.domain.status.ReleaseStatus
import com.torrotro.xlrelease.views.TimeFrame

import scala.collection.mutable.ListBuffer
import scala.jdk.CollectionConverters._

/**
 * Builds a SELECT over one archive table. Conditions on the table itself and conditions on the
 * archived release (end date in the window, tags, who may see it) are kept apart; the release
 * conditions apply through the table's release id, or directly on the releases table.
 */
abstract class SelectArchivedBuilder(table: String, columns: Seq[String], releaseIdColumn: String)
                                    (implicit dialect: Dialect, permissionEnforcer: PermissionEnforcer, roleService: RoleService) {

  private type Condition = (String, Seq[AnyRef])

  private val conditions = ListBuffer.empty[Condition]
  private val releaseConditions = ListBuffer.empty[Condition]
  private var groupByColumn: Option[String] = None
  private var orderByExpression: Option[String] = None
  private var rowLimit: Option[Long] = None

  def withDatesTagsAndSecurity(timeFrame: TimeFrame, tags: Iterable[String], from: Date, to: Date): this.type =
    withDatesTagsAndSecurity(tags, new Date(timeFrame.getStartDate(from)), new Date(timeFrame.getEndDate(to)))

  /**
   * Releases that ended between start and end (both included), that carry one of the tags (in any
   * case) when tags are given, and that the current user may see: an admin sees every release,
   * anyone else those whose viewers name the user or one of the user's roles.
   */
  def withDatesTagsAndSecurity(tags: Iterable[String], start: Date, end: Date): this.type = {
    releaseConditions += (s"$REPORT_RELEASES_END_DATE_COLUMN BETWEEN ? AND ?" -> Seq(start, end))
    if (tags.nonEmpty) {
      releaseConditions += releaseIdIn(REPORT_TAGS_TABLE_NAME, s"LOWER($REPORT_TAGS_TAG_COLUMN)", tags.map(_.toLowerCase).toSeq)
    }
    val authentication = Permissions.getAuthentication
    if (!permissionEnforcer.isAdmin(authentication)) {
      val principals = Option(authentication).toSeq.flatMap(a => a.getName +: roleService.getRolesFor(a).asScala.toSeq)
      releaseConditions += (if (principals.isEmpty) "1 = 0" -> Nil else releaseIdIn(REPORT_VIEWERS_TABLE_NAME, REPORT_VIEWERS_PRINCIPAL_COLUMN, principals))
    }
    this
  }

  def withNotNull(column: String): this.type = where(s"$column IS NOT NULL")

  def orderBy(expression: String): this.type = {
    orderByExpression = Some(expression)
    this
  }

  def groupBy(column: String): this.type = {
    groupByColumn = Some(column)
    this
  }

  def limit(rows: Long): this.type = {
    rowLimit = Some(rows)
    this
  }

  def build: SqlWithParameters = {
    val all = conditions.toList ++ onReleases(releaseConditions.toList)
    val sql = new StringBuilder(s"SELECT ${columns.mkString(", ")} FROM $table")
    if (all.nonEmpty) sql ++= all.map(_._1).mkString(" WHERE ", " AND ", "")
    groupByColumn.foreach(column => sql ++= s" GROUP BY $column")
    orderByExpression.foreach(expression => sql ++= s" ORDER BY $expression")
    rowLimit.foreach(_ => sql ++= s" ${dialect.limitClause}")
    (sql.toString, all.flatMap(_._2) ++ rowLimit.map(Long.box))
  }

  protected def where(condition: String, parameters: AnyRef*): this.type = {
    conditions += (condition -> parameters)
    this
  }

  protected def whereRelease(condition: String, parameters: AnyRef*): this.type = {
    releaseConditions += (condition -> parameters)
    this
  }

  protected def oneOf(column: String, values: Seq[String]): this.type = where(s"$column IN (${marks(values)})", values: _*)

  /** The release conditions as they apply to this table: through the releases of the given ids. */
  protected def onReleases(releaseConditions: List[Condition]): List[Condition] =
    if (releaseConditions.isEmpty) Nil
    else List(s"$releaseIdColumn IN (SELECT $REPORT_RELEASES_ID_COLUMN FROM $REPORT_RELEASES_TABLE_NAME WHERE ${releaseConditions.map(_._1).mkString(" AND ")})"
      -> releaseConditions.flatMap(_._2))

  private def releaseIdIn(table: String, column: String, values: Seq[String]): Condition =
    s"$REPORT_RELEASES_ID_COLUMN IN (SELECT $REPORT_RELEASES_ID_COLUMN FROM $table WHERE $column IN (${marks(values)}))" -> values

  private def marks(values: Seq[_]): String = values.map(_ => "?").mkString(", ")
}

class SelectArchivedReleasesBuilder(columns: Seq[String])(implicit dialect: Dialect, permissionEnforcer: PermissionEnforcer, roleService: RoleService)
  extends SelectArchivedBuilder(REPORT_RELEASES_TABLE_NAME, columns, REPORT_RELEASES_ID_COLUMN) {

  def withOneOfStatuses(statuses: Seq[String]): this.type = oneOf(REPORT_RELEASES_STATUS_COLUMN, statuses)

  override protected def onReleases(releaseConditions: List[(String, Seq[AnyRef])]): List[(String, Seq[AnyRef])] = releaseConditions
}

class SelectArchivedPhasesBuilder()(implicit dialect: Dialect, permissionEnforcer: PermissionEnforcer, roleService: RoleService)
  extends SelectArchivedBuilder(REPORT_PHASES_TABLE_NAME, Seq("*"), REPORT_PHASES_RELEASEID_COLUMN) {

  def withOneOfStatuses(statuses: String*): this.type = oneOf(REPORT_PHASES_STATUS_COLUMN, statuses)
}

class SelectArchivedTasksBuilder(columns: String*)(implicit dialect: Dialect, permissionEnforcer: PermissionEnforcer, roleService: RoleService)
  extends SelectArchivedBuilder(REPORT_TASKS_TABLE_NAME, columns, REPORT_TASKS_RELEASEID_COLUMN) {

  def withOneOfStatuses(statuses: String*): this.type = oneOf(REPORT_TASKS_STATUS_COLUMN, statuses)

  def withAutomated(automated: Boolean): this.type = where(s"$REPORT_TASKS_AUTOMATED_COLUMN = ?", Boolean.box(automated))

  def withReleaseStatus(status: ReleaseStatus): this.type = whereRelease(s"$REPORT_RELEASES_STATUS_COLUMN = ?", status.value())
}
