package com.torrotro.xlrelease.db.sql.archiving

import com.torrotro.deployit.security.{PermissionEnforcer, RoleService}
import com.torrotro.xlrelease.db.sql.SqlBuilder.Dialect
import org.junit.jupiter.api.Assertions.{assertEquals, assertThrows}
import org.junit.jupiter.api.Test

class SelectArchivedBuilderTest {

  private implicit val permissionEnforcer: PermissionEnforcer = new PermissionEnforcer
  private implicit val roleService: RoleService = new RoleService

  private def longestPhases(url: String) = {
    implicit val dialect: Dialect = Dialect.forUrl(url)
    new SelectArchivedPhasesBuilder().withOneOfStatuses("COMPLETED").orderBy("DURATION DESC").limit(5).build
  }

  @Test
  def endsAtTheRowLimitAsTheDatabaseWritesIt(): Unit = {
    val query = "SELECT * FROM REPORT_PHASES WHERE STATUS IN (?) ORDER BY DURATION DESC"
    val params = Seq("COMPLETED", 5L)
    Seq("jdbc:h2:file:./x", "jdbc:postgresql://localhost/x", "jdbc:mariadb://localhost/x").foreach { url =>
      assertEquals((s"$query LIMIT ?", params), longestPhases(url))
    }
    assertEquals((s"$query FETCH FIRST ? ROWS ONLY", params), longestPhases("jdbc:derby:x"))
    assertThrows(classOf[IllegalArgumentException], () => longestPhases("jdbc:sqlserver://localhost"))
  }
}
