/*
 * Writes a finished release into the report tables in one transaction, and answers reads of
 * archived items by parsing the release JSON stored in its row. The companion's toJson and
 * fromJson turn a tree of items into JSON and back. Items contained in the tree are nested inside
 * their parent, and other items are written as their ids. fromJson resolves those ids only after
 * the whole tree has been read. The getters throw NotFoundException when no release row matches,
 * and checkNotArchived refuses changes to items that exist here.
 */
package com.torrotro.xlrelease.service

import java.nio.charset.StandardCharsets
import java.sql.{ResultSet, Timestamp}
import java.util.Date

import com.fasterxml.jackson.databind.node.{JsonNodeFactory, ObjectNode}
import com.fasterxml.jackson.databind.{JsonNode, ObjectMapper}
import com.torrotro.deployit.exception.NotFoundException
import com.torrotro.deployit.plugin.api.reflect.PropertyKind._
import com.torrotro.deployit.plugin.api.reflect.Type
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem
import com.torrotro.xlrelease.db.ArchivedReleases._
import com.torrotro.xlrelease.db.ArchivedReleasesReports
import com.torrotro.xlrelease.domain.variables.Variable
import com.torrotro.xlrelease.domain._
import com.torrotro.xlrelease.repository.{CiHelper, Ids}
import com.torrotro.xlrelease.security.XLReleasePermissions
import org.joda.time.DateTime
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.jdbc.core.JdbcTemplate
import org.springframework.jdbc.datasource.DataSourceTransactionManager
import org.springframework.stereotype.Service
import org.springframework.transaction.support.TransactionTemplate

import scala.collection.mutable
import scala.jdk.CollectionConverters._
import scala.util.Try

/**
 * The archive of finished releases, in the tables of the reporting database: a release is written
 * there with its JSON, phases, tasks, tags and viewers, and read back from its JSON.
 */
@Service
class ArchivingService(@Qualifier("reportingJdbcTemplate") jdbcTemplate: JdbcTemplate) {
  import ArchivingService._

  /**
   * The transaction manager runs on the same data source as jdbcTemplate, so every insert in
   * archive joins one transaction. An exception rolls all of them back.
   */
  private val transaction = new TransactionTemplate(new DataSourceTransactionManager(jdbcTemplate.getDataSource))

  /** Whether the item, or the release it is in, is archived. */
  def exists(ciId: String): Boolean =
    // An id that releaseIdFrom cannot parse counts as not archived instead of throwing.
    Try(Ids.releaseIdFrom(ciId)).toOption.exists(releaseId => count(s"$REPORT_RELEASES_ID_COLUMN = ?", releaseId) > 0)

  /** Whether an archived release has this name (the last segment of its id). */
  def existsByName(releaseName: String): Boolean =
    // Escapes !, % and _ with ! so that LIKE matches them literally. For example, Rel_1 becomes
    // the pattern %/Rel!_1, which matches ids ending in /Rel_1 but not ones ending in /RelX1.
    count(s"$REPORT_RELEASES_ID_COLUMN LIKE ? ESCAPE '!'", "%/" + releaseName.replaceAll("([!%_])", "!$1")) > 0

  def getRelease(releaseId: String): Release =
    // The whole release is rebuilt from its JSON column, even when the caller needs only part of
    // it.
    select(REPORT_RELEASES_RELEASEJSON_COLUMN, releaseId)(rs => fromJson(rs.getBytes(1)).asInstanceOf[Release])

  def getReleaseTitle(releaseId: String): String = select(REPORT_RELEASES_TITLE_COLUMN, releaseId)(_.getString(1))

  /**
   * If the archived release exists but does not hold the task, the NotFoundException names the
   * task id.
   */
  def getTask(taskId: String): Task = Option(getRelease(Ids.releaseIdFrom(taskId)).getTask(taskId)).getOrElse(notFound(taskId))

  def getVariable(variableId: String): Variable =
    getRelease(Ids.releaseIdFrom(variableId)).getVariables.asScala.find(_.getId == variableId).getOrElse(notFound(variableId))

  /** Fails when the item is archived, for archived items cannot change. */
  def checkNotArchived(ciId: String): Unit =
    if (exists(ciId)) throw new IllegalStateException(s"[$ciId] is archived and cannot be changed")

  /**
   * Writes the release into the archive, all of it or nothing: its row with its JSON, a row for each
   * phase and each task (not the groups, whose tasks have rows), its tags, and as viewers the members
   * and roles of its teams that may view it.
   */
  def archive(release: Release): Unit = transaction.executeWithoutResult { _ =>
    val id = release.getId
    // Each task is paired with its phase because the task rows need the phase title. The same list
    // feeds the counts and durations, so task groups are not counted.
    val phaseTasks = release.getPhases.asScala.toSeq.flatMap(phase => phase.getAllTasks.asScala.filterNot(_.isInstanceOf[TaskGroup]).map(phase -> _))
    // partition puts the tasks for which isAutomated is true on the left.
    val (automated, manual) = phaseTasks.map(_._2).partition(isAutomated)
    // Tasks without both dates add nothing. For example, durations 1000, null and 2500 sum to
    // 3500, and an empty list gives 0, not null.
    def totalDuration(tasks: Seq[Task]) = Long.box(tasks.flatMap(task => Option(duration(task))).map(_.longValue).sum)
    val end = release.getEndDate
    // If the release has no end date, its end date and month-year columns are null.
    insert(REPORT_RELEASES_TABLE_NAME, REPORT_RELEASES_ID_COLUMN -> id,
      REPORT_RELEASES_RELEASEJSON_COLUMN -> toJson(release).toString.getBytes(StandardCharsets.UTF_8),
      REPORT_RELEASES_TITLE_COLUMN -> release.getTitle, REPORT_RELEASES_STATUS_COLUMN -> release.getStatus.value,
      REPORT_RELEASES_END_DATE_COLUMN -> Option(end).map(date => new Timestamp(date.getTime)).orNull,
      REPORT_RELEASES_DURATION_COLUMN -> duration(release),
      REPORT_RELEASES_MANUAL_TASKS_COUNT_COLUMN -> Int.box(manual.size), REPORT_RELEASES_AUTOMATED_TASKS_COUNT_COLUMN -> Int.box(automated.size),
      REPORT_RELEASES_MANUAL_TASKS_DURATION_COLUMN -> totalDuration(manual), REPORT_RELEASES_AUTOMATED_TASKS_DURATION_COLUMN -> totalDuration(automated),
      REPORT_RELEASES_MONTH_YEAR_COLUMN -> Option(end).map(date => ArchivedReleasesReports.getMonthYear(new DateTime(date))).orNull,
      REPORT_RELEASES_ORIGIN_TEMPLATE_ID -> release.getOriginTemplateId)
    // One row per phase. A phase with no status gets a null status column.
    release.getPhases.forEach { phase =>
      insert(REPORT_PHASES_TABLE_NAME, REPORT_PHASES_RELEASEID_COLUMN -> id, REPORT_PHASES_TITLE_COLUMN -> phase.getTitle,
        REPORT_PHASES_RELEASE_TITLE_COLUMN -> release.getTitle, REPORT_PHASES_STATUS_COLUMN -> Option(phase.getStatus).map(_.value).orNull,
        REPORT_PHASES_DURATION_COLUMN -> duration(phase))
    }
    phaseTasks.foreach { case (phase, task) =>
      insert(REPORT_TASKS_TABLE_NAME, REPORT_TASKS_RELEASEID_COLUMN -> id, REPORT_TASKS_TITLE_COLUMN -> task.getTitle,
        REPORT_TASKS_RELEASE_TITLE_COLUMN -> release.getTitle, REPORT_TASKS_PHASE_TITLE_COLUMN -> phase.getTitle,
        REPORT_TASKS_OWNER_COLUMN -> task.getOwner, REPORT_TASKS_TEAM_COLUMN -> task.getTeam, REPORT_TASKS_TASK_TYPE_COLUMN -> task.getTaskType.toString,
        REPORT_TASKS_STATUS_COLUMN -> Option(task.getStatus).map(_.value).orNull, REPORT_TASKS_AUTOMATED_COLUMN -> Boolean.box(isAutomated(task)),
        REPORT_TASKS_DURATION_COLUMN -> duration(task))
    }
    // distinct gives a tag that appears twice on the release only one row.
    release.getTags.asScala.distinct.foreach(tag => insert(REPORT_TAGS_TABLE_NAME, REPORT_TAGS_RELEASEID_COLUMN -> id, REPORT_TAGS_TAG_COLUMN -> tag))
    // Members and roles of every team with view permission go into one list. distinct keeps one
    // row per name, even when the name is in several teams or is both a member and a role.
    release.getTeams.asScala.filter(_.getPermissions.contains(XLReleasePermissions.VIEW_RELEASE.getPermissionName))
      .flatMap(team => team.getMembers.asScala ++ team.getRoles.asScala).distinct
      .foreach(viewer => insert(REPORT_VIEWERS_TABLE_NAME, REPORT_VIEWERS_RELEASEID_COLUMN -> id, REPORT_VIEWERS_PRINCIPAL_COLUMN -> viewer))
  }

  private def insert(table: String, values: (String, AnyRef)*): Unit =
    // The column names come from the pairs and the values are bound to placeholders. For example,
    // insert("T", "A" -> x, "B" -> y) runs INSERT INTO T (A, B) VALUES (?, ?) with x and y.
    jdbcTemplate.update(s"INSERT INTO $table (${values.map(_._1).mkString(", ")}) VALUES (${values.map(_ => "?").mkString(", ")})", values.map(_._2): _*)

  private def count(condition: String, parameter: String): Int =
    // The condition is SQL text built by the callers and binds exactly one parameter.
    jdbcTemplate.queryForObject(s"SELECT COUNT(*) FROM $REPORT_RELEASES_TABLE_NAME WHERE $condition", classOf[Integer], parameter)

  private def select[T](column: String, releaseId: String)(read: ResultSet => T): T =
    // Only the first matching row is read. With no row, the release id is reported as not found.
    jdbcTemplate.query(s"SELECT $column FROM $REPORT_RELEASES_TABLE_NAME WHERE $REPORT_RELEASES_ID_COLUMN = ?", (rs: ResultSet, _: Int) => read(rs), releaseId)
      .asScala.headOption.getOrElse(notFound(releaseId))

  /**
   * Its result type is Nothing because it always throws, so it fits in a getOrElse of any type.
   */
  private def notFound(id: String) = throw new NotFoundException("Archived item [%s] not found", id)
}

object ArchivingService {

  /**
   * One mapper serves both directions, so the value forms that toJson writes are the ones fromJson
   * reads back.
   */
  private val mapper = new ObjectMapper()

  /** A task that runs without a person: a script, or the creation of a release. */
  def isAutomated(task: Task): Boolean = task.isInstanceOf[CustomScriptTask] || task.isInstanceOf[CreateReleaseTask]

  /** From the actual start to the actual end, in milliseconds; null unless both are known. */
  private def duration(item: PlanItem): java.lang.Long =
    (for (start <- Option(item.getStartDate); end <- Option(item.getEndDate)) yield Long.box(end.getTime - start.getTime)).orNull

  /**
   * The item with its id, type and properties; the items it contains are written inside it, the
   * items it refers to by their ids.
   */
  def toJson(ci: ConfigurationItem): ObjectNode = {
    // The id and type come first because fromJson needs them to create the instance before it
    // reads any property.
    val node = mapper.createObjectNode().put("id", ci.getId).put("type", ci.getType.toString)
    // Membership in this set decides whether an item property is nested or written as an id.
    val contained = CiHelper.containedItems(ci)
    ci.getType.getDescriptor.getPropertyDescriptors.forEach { pd =>
      // Null values are left out, and so are parent references; fromJson restores the parent from
      // the nesting.
      Option(pd.get(ci)).filterNot(_ => pd.isParentReference).foreach { value =>
        def item(v: Any): JsonNode = v match {
          // Contained items are written recursively. Any other item becomes its id, and every
          // other value goes through Jackson's default conversion.
          case child: ConfigurationItem if contained.contains(child) => toJson(child)
          case reference: ConfigurationItem => JsonNodeFactory.instance.textNode(reference.getId)
          case other => mapper.valueToTree[JsonNode](other)
        }
        node.set[JsonNode](pd.getName, value match {
          // Only list and set properties of items become arrays of items or ids. Any other
          // collection is converted as a whole value by item.
          case items: java.util.Collection[_] if pd.getKind == LIST_OF_CI || pd.getKind == SET_OF_CI =>
            mapper.createArrayNode().addAll(items.asScala.map(item).asJavaCollection)
          case other => item(other)
        })
      }
    }
    node
  }

  /** The item that toJson wrote; a reference to an item that was not written with it is left out. */
  def fromJson(json: Array[Byte]): ConfigurationItem = {
    // Every item read is registered here by id, so a reference can resolve to any item anywhere in
    // the document.
    val items = mutable.Map[String, ConfigurationItem]()
    // The setters for references are deferred so that a reference to an item that appears later in
    // the document still resolves.
    val references = mutable.Buffer[() => Unit]()
    def read(node: JsonNode, parent: Option[ConfigurationItem]): ConfigurationItem = {
      val descriptor = Type.valueOf(node.get("type").asText).getDescriptor
      val ci: ConfigurationItem = descriptor.newInstance(node.get("id").asText)
      items(ci.getId) = ci
      descriptor.getPropertyDescriptors.forEach { pd =>
        if (pd.isParentReference) parent.foreach(pd.set(ci, _))
        else Option(node.get(pd.getName)).foreach { value =>
          // An object node is a nested child, read with this item as its parent. Any other node is
          // treated as an id.
          def item(v: JsonNode): Option[ConfigurationItem] = if (v.isObject) Some(read(v, Some(ci))) else None
          pd.getKind match {
            case CI => item(value) match {
              case Some(child) => pd.set(ci, child)
              // An id that matches no item read from the document leaves the property unset.
              case None => references += (() => items.get(value.asText).foreach(pd.set(ci, _)))
            }
            case LIST_OF_CI | SET_OF_CI =>
              // Left holds a nested child that has been read, and Right holds the text of an id.
              val children = value.asScala.toSeq.map(v => item(v).toLeft(v.asText))
              // Children are kept and ids are looked up; an id with no match is dropped. The order
              // of the JSON array is kept.
              references += (() => pd.set(ci, children.flatMap(_.fold(Some(_), items.get)).asJava))
            // Jackson writes dates as epoch milliseconds by default, so they are read back as a
            // number.
            case DATE => pd.set(ci, new Date(value.asLong))
            // OBJECT values are converted back to the class that the property declares.
            case OBJECT => pd.set(ci, mapper.treeToValue(value, pd.getValueClass))
            // Arrays and objects become generic Java values. Scalars are passed on as their text,
            // so true arrives as "true".
            case _ => pd.set(ci, if (value.isContainerNode) mapper.treeToValue(value, classOf[AnyRef]) else value.asText)
          }
        }
      }
      ci
    }
    // The root has no parent. All references are resolved only once the whole tree is read.
    val root = read(mapper.readTree(json), None)
    references.foreach(_.apply())
    root
  }
}
