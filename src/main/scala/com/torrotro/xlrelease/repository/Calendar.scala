/*
 * Stores special days and blackout periods as configuration items under a calendar directory
 * beneath the configuration root, reading and writing them through the repository service. Special
 * days use the date string as their id, while blackouts get a generated unique id under a parent,
 * which is the calendar directory unless one is given. Each blackout create, update and delete
 * publishes a matching event on the event bus. Date-range queries are passed to the search
 * strategy, and its Scala sequences are returned as Java lists.
 */
package com.torrotro.xlrelease.repository

import java.util.Date

import com.torrotro.deployit.checks.Checks._
import com.torrotro.deployit.plugin.api.reflect.Type.valueOf
import com.torrotro.deployit.plugin.api.udm.Metadata.ConfigurationItemRoot.CONFIGURATION
import com.torrotro.deployit.repository.RepositoryService
import com.torrotro.xlrelease.configuration.SpecialDay
import com.torrotro.xlrelease.domain.blackout.Blackout
import com.torrotro.xlrelease.domain.events.{BlackoutCreatedEvent, BlackoutDeletedEvent, BlackoutUpdatedEvent}
import com.torrotro.xlrelease.events.XLReleaseEventBus
import com.torrotro.xlrelease.repository.Calendar._
import com.torrotro.xlrelease.service.CiIdService
import grizzled.slf4j.Logging
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Repository

import scala.collection.JavaConverters._

@Repository
class Calendar @Autowired()(val repositoryService: RepositoryService, val calendarSearchStrategy: CalendarSearchStrategy,
                val ciIdService: CiIdService, val eventBus: XLReleaseEventBus) extends Logging {

  /**
   * Never returns null: when nothing is stored for the date, an unsaved SpecialDay carrying only
   * the computed id is returned.
   */
  def getSpecialDay(date: String): SpecialDay = {
    val specialDayId = makeId(date)
    if (!repositoryService.exists(specialDayId)) {
      val result = new SpecialDay
      result.setId(specialDayId)
      result
    } else {
      repositoryService.read(specialDayId).asInstanceOf[SpecialDay]
    }
  }

  def setSpecialDay(date: String, specialDay: SpecialDay): SpecialDay = {
    val specialDayId = makeId(date)

    // A blank special day deletes any stored one instead of being saved, and the object is
    // returned without its id or date being set.
    if (specialDay.isBlank) {
      if (repositoryService.exists(specialDayId)) repositoryService.delete(specialDayId)
    } else {
      specialDay.setId(specialDayId)
      specialDay.setDate(date)
      repositoryService.createOrUpdate(specialDay)
    }
    specialDay
  }

  def getSpecialDays(from: String, to: String): java.util.List[SpecialDay] = {
    calendarSearchStrategy.getSpecialDays(from, to).asJava
  }

  def addBlackout(blackout: Blackout): Blackout = {
    addBlackout(CALENDAR_DIRECTORY, blackout)
  }

  def addBlackout(parentId: String, blackout: Blackout): Blackout = {
    logger.debug(s"Adding new blackout [${blackout.getLabel} for period [${blackout.getStartDate}] - [${blackout.getEndDate}] to parent [$parentId]")
    validate(blackout)
    // The id is made unique under the parent, so blackouts added through the one-argument overload
    // share the calendar directory.
    blackout.setId(ciIdService.getUniqueId(valueOf(classOf[Blackout]), parentId))
    repositoryService.createOrUpdate(blackout)
    eventBus.publish(BlackoutCreatedEvent(blackout))
    // Re-reads after publishing, so the caller gets the stored form rather than the object passed
    // in.
    repositoryService.read(blackout.getId, false).asInstanceOf[Blackout]
  }

  def updateBlackout(updated: Blackout): Blackout = {
    logger.debug(s"Updating blackout [${updated.getId}]")
    validate(updated)
    // The stored version is read before the update, so the event can carry both the old and the
    // new state.
    val original = repositoryService.read(updated.getId).asInstanceOf[Blackout]
    repositoryService.update(updated)
    eventBus.publish(BlackoutUpdatedEvent(original, updated))
    repositoryService.read(updated.getId, false).asInstanceOf[Blackout]
  }

  def deleteBlackout(blackoutId: String): Unit = {
    logger.debug(s"Deleting blackout [$blackoutId]")
    // Read before deletion so the event can still carry the removed blackout.
    val blackout: Blackout = repositoryService.read(blackoutId).asInstanceOf[Blackout]
    repositoryService.delete(blackoutId)
    eventBus.publish(BlackoutDeletedEvent(blackout))
  }

  def getBlackout(blackoutId: String): Blackout = {
    repositoryService.read(blackoutId).asInstanceOf[Blackout]
  }

  def isInBlackout(now: Date): Boolean = getBlackouts(now).size() > 0

  def getBlackouts(from: Date, to: Date): java.util.List[Blackout] = getBlackouts(CALENDAR_DIRECTORY, from, to)

  def getBlackouts(parentId: String, from: Date, to: Date): java.util.List[Blackout] = {
    calendarSearchStrategy.getBlackouts(parentId, from, to).asJava
  }

  def getBlackouts(now: Date): java.util.List[Blackout] = getBlackouts(CALENDAR_DIRECTORY, now)

  /**
   * A point-in-time query passes the same date as both bounds of the range.
   */
  def getBlackouts(parentId: String, now: Date): java.util.List[Blackout] = {
    calendarSearchStrategy.getBlackouts(parentId, now, now).asJava
  }

  def validate(blackout: Blackout) {
    checkNotNull(blackout.getLabel, "Blackout label")
    checkNotNull(blackout.getStartDate, "Blackout start date")
    checkNotNull(blackout.getEndDate, "Blackout end date")
    // The start must be strictly before the end, so a blackout whose start equals its end is
    // rejected.
    checkArgument(blackout.getStartDate.before(blackout.getEndDate), "Blackout end date must be after start date.")
  }
}

object Calendar {

  val CALENDAR_DIRECTORY: String = CONFIGURATION.getRootNodeName + "/Calendar"

  /**
   * The date string is appended as is, with no format check.
   */
  private def makeId(date: String): String = CALENDAR_DIRECTORY + "/" + date

}
