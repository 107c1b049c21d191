package com.torrotro.xlrelease.repository

import java.util.Date

import com.torrotro.deployit.plugin.api.reflect.Type
import com.torrotro.deployit.repository.{RepositoryService, SearchParameters}
import com.torrotro.xlrelease.configuration.SpecialDay
import com.torrotro.xlrelease.domain.blackout.Blackout
import org.springframework.stereotype.Component

import scala.jdk.CollectionConverters._

/**
 * Finds special days by their date (inclusive bounds, compared as text in one date format) and
 * blackouts that overlap a period, in the CI store.
 */
@Component
class RepositoryCalendarSearchStrategy(repositoryService: RepositoryService) extends CalendarSearchStrategy {

  override def getSpecialDays(from: String, to: String): Seq[SpecialDay] =
    repositoryService.listEntities[SpecialDay](new SearchParameters().setType(Type.valueOf(classOf[SpecialDay]))).asScala.toSeq
      .filter(day => day.getDate >= from && day.getDate <= to)

  override def getBlackouts(parentId: String, from: Date, to: Date): Seq[Blackout] =
    repositoryService.listEntities[Blackout](new SearchParameters().setType(Type.valueOf(classOf[Blackout])).setParent(parentId)).asScala.toSeq
      .filter(_.overlaps(from, to))
}
