/*
 * Range lookups for the calendar: special days between two date strings, and blackouts under a
 * parent between two dates.
 */
package com.torrotro.xlrelease.repository

import java.util.Date
import com.torrotro.xlrelease.configuration.SpecialDay
import com.torrotro.xlrelease.domain.blackout.Blackout

trait CalendarSearchStrategy {
  def getSpecialDays(from: String, to: String): Seq[SpecialDay]

  def getBlackouts(parentId: String, from: Date, to: Date): Seq[Blackout]
}
