/*
 * Shares one application boot between the tests through the companion object. Each test creates a
 * release without a template, titled "${a} and ${b}", and reads its variables a and b by key. It
 * checks that a rename to a key already in use is refused with a message, that a rename to a free
 * key rewrites the title, and that a started release refuses any rename.
 */
package com.torrotro.xlrelease.repository

import java.util.Date

import com.torrotro.xlrelease.booter.XlrBooter
import com.torrotro.xlrelease.domain.Release
import com.torrotro.xlrelease.domain.status.ReleaseStatus
import com.torrotro.xlrelease.domain.variables.Variable
import com.torrotro.xlrelease.service.ReleaseEditor
import org.junit.jupiter.api.Assertions.{assertEquals, assertThrows}
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test}
import org.springframework.context.ConfigurableApplicationContext

class VariablesTest {
  import VariablesTest._

  private def releaseWithVariables(): Release = {
    val data = new Release
    data.setTitle("${a} and ${b}")
    data.setScheduledStartDate(new Date)
    context.getBean(classOf[ReleaseEditor]).createWithoutTemplate(data)
  }

  /**
   * Works on a clone, so the release passed to updateVariable still holds the variable under its
   * old key while the clone carries the new one.
   */
  private def renamed(release: Release, from: String, to: String): Variable = {
    val variable = CiCloneHelper.cloneCi(release.getVariablesByKeys.get(from))
    variable.setKey(to)
    variable
  }

  @Test
  def renamesAVariableAndItsUsesToAFreeKeyOfAPlannedRelease(): Unit = {
    val release = releaseWithVariables()
    // b is already taken, so the rename is refused with a message naming the variable's id and
    // both keys.
    val e = assertThrows(classOf[IllegalArgumentException], () => variables.updateVariable(release, renamed(release, "a", "b")))
    assertEquals(s"Cannot rename variable ${release.getVariablesByKeys.get("a").getId} from a to b because b already exists", e.getMessage)

    variables.updateVariable(release, renamed(release, "a", "c"))
    // Reread from the repository, the title shows ${a} rewritten to ${c} while ${b} stays.
    assertEquals("${c} and ${b}", releases.findById(release.getId).getTitle)
  }

  @Test
  def doesNotRenameAVariableOfAStartedRelease(): Unit = {
    val release = releaseWithVariables()
    val started = CiCloneHelper.cloneCi(release)
    started.setStatus(ReleaseStatus.IN_PROGRESS)
    // Stores the IN_PROGRESS status through updateReleaseProperties, which takes the stored
    // release and the changed copy.
    releases.updateReleaseProperties(release, started)
    // A started release gives an IllegalStateException, not the IllegalArgumentException of a key
    // clash.
    assertThrows(classOf[IllegalStateException], () => variables.updateVariable(started, renamed(started, "a", "c")))
  }
}

/**
 * JUnit needs static BeforeAll and AfterAll methods, which Scala gives through the companion
 * object's static forwarders; beans are looked up on each use through the defs.
 */
object VariablesTest {
  private var context: ConfigurableApplicationContext = _
  private def variables = context.getBean(classOf[Variables])
  private def releases = context.getBean(classOf[Releases])

  @BeforeAll
  def start(): Unit = context = XlrBooter.start()

  @AfterAll
  def stop(): Unit = XlrBooter.stop()
}
