/*
 * Puts a memo in front of ReportService: each report getter builds a ReportParams key from its
 * arguments and reads it from its own Guava loading cache, which calls the matching ReportService
 * method only on a miss. Keys lower-case and sort the tags, drop the dates unless the time frame
 * is RANGE, and carry the authenticated user name, so different user names never share entries.
 * Entries expire five minutes after loading, each cache holds at most 1000 keys, and clearCache
 * empties them all.
 */
package com.torrotro.xlrelease.service

import java.util
import java.util.{ Date, Objects }

import com.google.common.cache.{ CacheLoader, CacheBuilder, LoadingCache }
import com.google.common.collect.ImmutableSortedSet
import com.torrotro.deployit.security.Permissions
import com.torrotro.xlrelease.views.TimeFrame
import com.torrotro.xlrelease.reports._
import com.torrotro.xlrelease.service.ReportServiceCache.ReportParams
import com.torrotro.xlrelease.views.Point
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

import scala.collection.JavaConverters._

@Service
class ReportServiceCache @Autowired() (reportService: ReportService) {

  /**
   * Expiry counts from the write, not the last read, so a report is recomputed on the first
   * request after this delay even if it is read constantly.
   */
  val EXPIRATION_DELAY_IN_MINUTES = 5
  val MAXIMUM_CACHE_SIZE = 1000

  /**
   * On a miss Guava calls f with the key and stores its result, and concurrent requests for the
   * same key wait for that one load; if f throws, get rethrows it wrapped and nothing is stored.
   */
  def builder[A <: Object](f: ReportParams ⇒ A) = CacheBuilder.newBuilder()
    .maximumSize(MAXIMUM_CACHE_SIZE)
    .expireAfterWrite(EXPIRATION_DELAY_IN_MINUTES, java.util.concurrent.TimeUnit.MINUTES)
    .build(new CacheLoader[ReportParams, A]() {
      def load(key: ReportParams) = f(key)
    })

  /**
   * Every loader but mostRecentReleasesCache ignores p.limit, which these getters leave null.
   */
  private val releaseDurationCache: LoadingCache[ReportParams, ReleasesDuration] = builder({ p ⇒
    reportService.getReleaseDuration(p.timeFrame, p.tags, p.from, p.to)
  })
  private val completedReleasesCache: LoadingCache[ReportParams, CompletedReleases] = builder({ p ⇒
    reportService.getCompletedReleases(p.timeFrame, p.tags, p.from, p.to)
  })
  private val averageAndLongestReleaseDurationCache: LoadingCache[ReportParams, AverageAndLongestReleaseDuration] = builder({ p ⇒
    reportService.getAverageAndLongestReleaseDuration(p.timeFrame, p.tags, p.from, p.to)
  })

  private val peopleMostInvolvedCache: LoadingCache[ReportParams, util.List[UserParticipation]] = builder({ p ⇒
    reportService.getTopPeopleMostInvolved(p.timeFrame, p.tags, p.from, p.to)
  })
  private val longestTasksCache: LoadingCache[ReportParams, util.List[TaskDuration]] = builder({ p ⇒
    reportService.getTopLongestTasks(p.timeFrame, p.tags, p.from, p.to)
  })
  private val longestTaskTypesCache: LoadingCache[ReportParams, util.List[LongestTaskType]] = builder({ p ⇒
    reportService.getTopLongestTaskTypes(p.timeFrame, p.tags, p.from, p.to)
  })

  private val averageAndLongestTaskDurationCache: LoadingCache[ReportParams, AverageAndLongestTaskDuration] = builder({ p ⇒
    reportService.getAverageAndLongestTaskDuration(p.timeFrame, p.tags, p.from, p.to)
  })

  private val releaseAutomationCache: LoadingCache[ReportParams, ReleasesAutomation] = builder({ p ⇒
    reportService.getReleaseAutomationSeries(p.timeFrame, p.tags, p.from, p.to)
  })

  private val mostRecentReleasesCache: LoadingCache[ReportParams, util.List[ReleaseAutomationData]] = builder({ p ⇒
    reportService.getReleaseAutomation(p.timeFrame, p.tags, p.from, p.to, p.limit)
  })

  private val longestPhasesCache: LoadingCache[ReportParams, util.List[PhaseDuration]] = builder({ p ⇒
    reportService.getTopLongestPhases(p.timeFrame, p.tags, p.from, p.to)
  })

  private val numberOfReleaseCache: LoadingCache[ReportParams, util.List[Point]] = builder({ p ⇒
    reportService.getNumberOfReleaseByMonth(p.timeFrame, p.tags, p.from, p.to)
  })

  /**
   * Example: tags ["Prod","ui"] then ["UI","prod"] with the same non-range time frame give one
   * key, so the second call returns the stored object whatever dates were passed.
   */
  def getReleaseDuration(timeFrame: TimeFrame, tags: java.util.List[String], from: Date, to: Date): ReleasesDuration = {
    releaseDurationCache.get(ReportParams(timeFrame, tags, from, to))
  }

  def getCompletedReleases(timeFrame: TimeFrame, tags: java.util.List[String], from: Date, to: Date): CompletedReleases = {
    completedReleasesCache.get(ReportParams(timeFrame, tags, from, to))
  }

  def getAverageAndLongestReleaseDuration(timeFrame: TimeFrame, tags: java.util.List[String], from: Date, to: Date): AverageAndLongestReleaseDuration = {
    averageAndLongestReleaseDurationCache.get(ReportParams(timeFrame, tags, from, to))
  }

  def getTopPeopleMostInvolved(timeFrame: TimeFrame, tags: java.util.List[String], from: Date, to: Date): util.List[UserParticipation] = {
    peopleMostInvolvedCache.get(ReportParams(timeFrame, tags, from, to))
  }

  def getTopLongestTasks(timeFrame: TimeFrame, tags: java.util.List[String], from: Date, to: Date): util.List[TaskDuration] = {
    longestTasksCache.get(ReportParams(timeFrame, tags, from, to))
  }

  def getTopLongestTaskTypes(timeFrame: TimeFrame, tags: java.util.List[String], from: Date, to: Date): util.List[LongestTaskType] = {
    longestTaskTypesCache.get(ReportParams(timeFrame, tags, from, to))
  }

  def getAverageAndLongestTaskDuration(timeFrame: TimeFrame, tags: java.util.List[String], from: Date, to: Date): AverageAndLongestTaskDuration = {
    averageAndLongestTaskDurationCache.get(ReportParams(timeFrame, tags, from, to))
  }

  def getReleaseAutomationSeries(timeFrame: TimeFrame, tags: java.util.List[String], from: Date, to: Date): ReleasesAutomation = {
    releaseAutomationCache.get(ReportParams(timeFrame, tags, from, to))
  }

  def getTopLongestPhases(timeFrame: TimeFrame, tags: java.util.List[String], from: Date, to: Date): util.List[PhaseDuration] = {
    longestPhasesCache.get(ReportParams(timeFrame, tags, from, to))
  }

  def getNumberOfReleaseByMonth(timeFrame: TimeFrame, tags: java.util.List[String], from: Date, to: Date): util.List[Point] = {
    numberOfReleaseCache.get(ReportParams(timeFrame, tags, from, to))
  }

  /**
   * The time frame is fixed to RANGE, so from and to always stay in the key, and limits 5 and 10
   * are cached separately.
   */
  def getMostRecentReleasesData(tags: java.util.List[String], limit: Integer, from: Date, to: Date): util.List[ReleaseAutomationData] = {
    mostRecentReleasesCache.get(ReportParams(TimeFrame.RANGE, tags, from, to, limit))
  }

  /**
   * Must stay below the cache vals: Scala initialises vals in order, so declared earlier this list
   * would hold nulls.
   */
  private val cache: List[LoadingCache[_, _]] = List(releaseDurationCache, completedReleasesCache, averageAndLongestReleaseDurationCache,
    peopleMostInvolvedCache, longestTasksCache, longestTaskTypesCache, averageAndLongestTaskDurationCache,
    releaseAutomationCache, longestPhasesCache, numberOfReleaseCache, mostRecentReleasesCache)
  /**
   * Drops the entries of all eleven caches for every user, so each getter's next call reloads from
   * ReportService.
   */
  def clearCache(): Unit = {
    cache.foreach(_.invalidateAll())
  }
}

object ReportServiceCache {
  object ReportParams {
    /**
     * Lower-cases the tags and copies them into a sorted set, which also removes duplicates, e.g.
     * ["b","A","a"] becomes {a, b}; the user name is read at the moment of the call.
     */
    def apply(timeFrame: TimeFrame, tags: java.util.List[String], from: Date, to: Date, limit: Integer): ReportParams = {
      // the dates only take part in the key for an explicit range
      val ifRange = (d: Date) => if (timeFrame == TimeFrame.RANGE) d else null
      val tagsAsIterable: java.lang.Iterable[String] = tags.asScala.map(_.toLowerCase).asJava
      new ReportParams(timeFrame, ImmutableSortedSet.copyOf[String](tagsAsIterable), ifRange(from), ifRange(to), limit, Permissions.getAuthenticatedUserName)
    }

    /**
     * Used by every getter except getMostRecentReleasesData; the null limit never separates keys.
     */
    def apply(timeFrame: TimeFrame, tags: java.util.List[String], from: Date, to: Date): ReportParams = {
      ReportParams(timeFrame, tags, from, to, null)
    }
  }

  /**
   * Equality covers all six fields; holding tags as a sorted set makes it ignore their original
   * order and duplicates.
   */
  final class ReportParams(val timeFrame: TimeFrame, val tags: ImmutableSortedSet[String], val from: Date, val to: Date, val limit: Integer, val userName: String) {
    // computed once, as all fields are immutable
    override val hashCode: Int = Objects.hash(timeFrame, tags, from, to, limit, userName)

    /**
     * The hashCode check rejects most mismatches cheaply; Scala == treats two nulls as equal, so
     * non-range keys with null dates still match.
     */
    override def equals(other: Any): Boolean = other match {
      case params: ReportParams =>
        other.hashCode == hashCode &&
          timeFrame == params.timeFrame &&
          tags == params.tags &&
          from == params.from &&
          to == params.to &&
          limit == params.limit &&
          userName == params.userName
      case _ => false
    }
  }

  val EXPIRATION_DELAY_IN_HOUR = 1
  val MAXIMUM_CACHE_SIZE = 1000

}
