/*
 * Checks that parseExportedPackageVersion reads the version of exactly the named package from an
 * Export-Package header. It returns 2.0.9 for org.slf4j rather than org.slf4j.spi's 2.0.1, even
 * past a quoted uses list that holds a comma. It returns None for org.slf4j.event, which has no
 * version attribute.
 */
package com.torrotro.xlrelease.osgi

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class OsgiRuntimeServiceTest {

  @Test
  def readsTheVersionOfExactlyTheNamedPackage(): Unit = {
    val header = """org.slf4j.spi;version="2.0.1",org.slf4j;uses:="a,b";version="2.0.9",org.slf4j.event"""
    assertEquals(Some("2.0.9"), OsgiRuntimeService.parseExportedPackageVersion(header, "org.slf4j"))
    assertEquals(None, OsgiRuntimeService.parseExportedPackageVersion(header, "org.slf4j.event"))
  }
}
