/*
 * Boots the whole application once per class and checks that ArchivingInitializer moves finished
 * releases past the configured archiving age out of the live store into the archive, and leaves
 * every other release in place. Each release is stored with a date placed relative to that age, so
 * the outcome does not depend on the configured value.
 */
package com.torrotro.xlrelease.actors.initializer

import java.util.Date

import com.torrotro.deployit.plugin.api.reflect.Type
import com.torrotro.xlrelease.booter.XlrBooter
import com.torrotro.xlrelease.config.XlrConfig
import com.torrotro.xlrelease.domain.Release
import com.torrotro.xlrelease.domain.events.Imported
import com.torrotro.xlrelease.domain.status.ReleaseStatus
import com.torrotro.xlrelease.domain.status.ReleaseStatus._
import com.torrotro.xlrelease.repository.{Ids, ReleaseCreateCommand, Releases, XlrRepository}
import com.torrotro.xlrelease.service.{ArchivingServiceTest, CiIdService}
import org.junit.jupiter.api.Assertions.{assertEquals, assertFalse, assertTrue}
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test}
import org.springframework.context.ConfigurableApplicationContext

class ArchivingInitializerTest {
  import ArchivingInitializerTest._

  /** A release in the store that ended this long before the age of archiving is reached (negative: after). */
  private def release(status: ReleaseStatus, pastTheAge: Long): String = {
    // A globally unique id under the root folder, so repeated calls never collide.
    val id = context.getBean(classOf[CiIdService]).getGloballyUniqueId(Type.valueOf(classOf[Release]), Ids.ROOT_FOLDER_ID)
    val age = context.getBean(classOf[XlrConfig]).archiving.releaseAge.toMillis
    context.getBean(classOf[XlrRepository]).handle(ReleaseCreateCommand(
      ArchivingServiceTest.release(id, status, new Date(System.currentTimeMillis - age - pastTheAge)), Imported()))
    id
  }

  @Test
  def movesCompletedAndAbortedReleasesPastTheAgeIntoTheArchiveAndNoOthers(): Unit = {
    val hour = 3600000L
    val archived = Seq(release(COMPLETED, hour), release(ABORTED, hour))
    // Only COMPLETED and ABORTED releases past the age move; a recent completed one, a template
    // and a running release all stay.
    val kept = Seq(release(COMPLETED, -hour), release(TEMPLATE, hour), release(IN_PROGRESS, hour))

    context.getBean(classOf[ArchivingInitializer]).archiveReleases()

    val releases = context.getBean(classOf[Releases])
    archived.foreach { id =>
      // An archived release no longer exists in the live store, but the archive-aware lookups
      // still find it and its title.
      assertFalse(releases.exists(id))
      assertEquals(id, releases.findByIdIncludingArchived(id).getId)
      assertEquals(s"Release ${Ids.getName(id)}", releases.getTitle(id))
    }
    kept.foreach(id => assertTrue(releases.exists(id) && !releases.isArchived(id)))
  }
}

object ArchivingInitializerTest {
  /**
   * Shared by the tests of the class; set by start before any of them runs.
   */
  private var context: ConfigurableApplicationContext = _

  @BeforeAll
  def start(): Unit = context = XlrBooter.start()

  @AfterAll
  def stop(): Unit = XlrBooter.stop()
}
