/*
 * Tests the OSGi lifecycle manager against plugin jars written into a JUnit temporary folder, with
 * a Manager subclass that lists plugin files from there instead of the usual plugins folder. The
 * first test overrides bundle installation to record its choices, and checks that a LOCAL jar wins
 * over an official one with the same symbolic name and that only a changed set asks for a reboot.
 * The second test boots the application, stops its manager and runs a fresh one on the folder. It
 * checks bundle states, registered extensions, plugin-declared types and a plugin's configuration
 * check. It then deletes two jars and restarts the manager to see their extensions and types go.
 */
package com.torrotro.xlrelease.osgi

import java.io.{File, FileOutputStream}
import java.nio.file.{Files, Path}
import java.util
import java.util.jar.{Attributes, JarEntry, JarOutputStream, Manifest}

import com.torrotro.deployit.plugin.api.reflect.Type
import com.torrotro.plugin.manager.rest.api.PluginSource
import com.torrotro.xlrelease.booter.XlrBooter
import com.torrotro.xlrelease.booter.osgi.OsgiServiceWhiteboard
import com.torrotro.xlrelease.domain.Configuration
import com.torrotro.xlrelease.service.PluginConfigurationStatusService
import org.springframework.boot.web.context.WebServerApplicationContext
import com.torrotro.xlrelease.mcp.api.McpToolset
import com.torrotro.xlrelease.osgi.OsgiRuntimeLifecycleManager.PersistedBundleCandidate
import com.torrotro.xlrelease.osgi.spring.PluginExtensionRegistryImpl
import org.junit.jupiter.api.Assertions.{assertEquals, assertFalse, assertTrue}
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

import scala.collection.mutable
import scala.jdk.CollectionConverters._
import scala.util.Using

class OsgiRuntimeLifecycleManagerTest {

  /**
   * JUnit injects a fresh temporary directory for each test, so jars written by one test never
   * reach the other.
   */
  @TempDir var plugins: Path = _

  /** Reads the plugins from the temporary folder instead of ./plugins. */
  private class Manager(runtime: OsgiRuntimeService, booter: XlrBooter, whiteboards: util.List[OsgiServiceWhiteboard])
    extends OsgiRuntimeLifecycleManager(runtime, booter, whiteboards) {
    override private[osgi] def listPluginFiles(source: PluginSource.Value): List[File] =
      // A source folder that does not exist makes listFiles return null, which Option turns into
      // an empty list.
      Option(plugins.resolve(source.toString).toFile.listFiles).toList.flatten
  }

  private def bundle(source: PluginSource.Value, file: String, headers: Map[String, String], entries: Map[String, Array[Byte]] = Map.empty): Unit = {
    val manifest = new Manifest
    manifest.getMainAttributes.put(Attributes.Name.MANIFEST_VERSION, "1.0")
    (headers ++ Map("Bundle-ManifestVersion" -> "2", "Bundle-Version" -> "1.0.0")).foreach { case (k, v) => manifest.getMainAttributes.putValue(k, v) }
    Files.createDirectories(plugins.resolve(source.toString))
    // Using closes the jar stream after the entries are written, which finishes the jar file
    // before it is read.
    Using.resource(new JarOutputStream(new FileOutputStream(plugins.resolve(source.toString).resolve(file).toFile), manifest)) { jar =>
      entries.foreach { case (name, bytes) => jar.putNextEntry(new JarEntry(name)); jar.write(bytes) }
    }
  }

  @Test
  def aLocalPluginShadowsTheOfficialOneOfTheSameNameAndChangesRebootOnce(): Unit = {
    // foo exists in both sources with different file names; bar exists only as an official plugin.
    bundle(PluginSource.LOCAL, "foo-2.0.jar", Map("Bundle-SymbolicName" -> "foo"))
    bundle(PluginSource.XLR_OFFICIAL, "foo-1.0.jar", Map("Bundle-SymbolicName" -> "foo"))
    bundle(PluginSource.XLR_OFFICIAL, "bar-1.0.jar", Map("Bundle-SymbolicName" -> "bar"))
    val installed = mutable.Buffer[String]()
    // Runtime and booter are null and installation is overridden to record "source/file", so
    // reinstallPersistedOsgiBundles only picks candidates and installs nothing.
    val manager = new Manager(null, null, util.List.of()) {
      override private[osgi] def installPersistedBundle(svc: OsgiRuntimeService, candidate: PersistedBundleCandidate): Unit =
        installed += s"${candidate.source}/${candidate.file.getName}"
    }
    // The first call finds bundles not seen before and asks for a reboot; the record shows LOCAL
    // foo-2.0 chosen over the official foo-1.0, with bar still installed.
    assertTrue(manager.reinstallPersistedOsgiBundles(null).shouldReboot)
    assertEquals(List("LOCAL/foo-2.0.jar", "XLR_OFFICIAL/bar-1.0.jar"), installed.toList)
    // The same files a second time give no reboot.
    assertFalse(manager.reinstallPersistedOsgiBundles(null).shouldReboot)
  }

  @Test
  def installsAndStartsThePluginsAndRegistersTheirExtensionsAndTypes(): Unit = {
    Files.createDirectories(plugins.resolve("LOCAL"))
    // Copies the example plugin jar from the build's target folder, so that jar must have been
    // built before this test runs.
    Files.copy(Path.of("target/example-plugin-1.0.0.jar"), plugins.resolve("LOCAL/example-plugin-1.0.0.jar"))
    // No X-Plugin-Context: skipped by the Spring path; it declares a type and imports the plugin API.
    bundle(PluginSource.LOCAL, "typed-1.0.0.jar", Map("Bundle-SymbolicName" -> "typed",
      "Import-Package" -> "com.torrotro.xlrelease.osgi.api.spring,com.torrotro.xlrelease.osgi.api.tasks"),
      Map("plugin-types.json" -> """[{"type": "typed.Box", "extends": "core.Directory", "properties": [{"name": "size", "kind": "INTEGER", "category": "input"}]},
        {"type": "typed.BigBox", "extends": "typed.Box"}, {"type": "typed.Lost", "extends": "typed.Unknown"}]""".getBytes))
    // Turns the class name into its class-file path, so BrokenPluginContext's bytes are copied
    // into the broken jar, whose X-Plugin-Context names a class whose constructor throws.
    val broken = classOf[BrokenPluginContext].getName.replace('.', '/') + ".class"
    bundle(PluginSource.LOCAL, "broken-1.0.0.jar", Map("Bundle-SymbolicName" -> "broken", "X-Plugin-Context" -> classOf[BrokenPluginContext].getName),
      Map(broken -> getClass.getClassLoader.getResourceAsStream(broken).readAllBytes()))

    val context = XlrBooter.start()
    try {
      // The booted application's own manager is stopped, so the test's Manager, reading the
      // temporary folder, is the one that installs the plugins.
      context.getBean(classOf[OsgiRuntimeLifecycleManager]).stop()
      val manager = new Manager(context.getBean(classOf[OsgiRuntimeService]), context.getBean(classOf[XlrBooter]),
        new util.ArrayList(context.getBeansOfType(classOf[OsgiServiceWhiteboard]).values))
      val registry = context.getBean(classOf[PluginExtensionRegistryImpl])
      val box = Type.valueOf("typed.Box")

      manager.start()
      val bundles = context.getBean(classOf[OsgiRuntimeService]).getBundleContext.getBundles.map(b => b.getSymbolicName -> b.getState).toMap
      // 32 is the OSGi ACTIVE state, so all three bundles run, including typed, which has no
      // plugin context, and broken, whose context cannot be created.
      assertEquals(Seq(32, 32, 32), Seq("com.torrotro.xlrelease.example", "typed", "broken").map(bundles))
      // Only the example plugin contributes McpToolset extensions; the broken context adds none.
      assertEquals(Set("ExampleToolset", "ExamplePluginContext"), registry.extensions(classOf[McpToolset]).asScala.map(_.getClass.getSimpleName).toSet)
      // Types come from typed's plugin-types.json: Box gets its size property as input, BigBox
      // extends Box, and Lost, whose parent typed.Unknown is never declared, is not registered.
      assertEquals("input", box.getDescriptor.getPropertyDescriptor("size").getCategory)
      assertTrue(Type.valueOf("typed.BigBox").instanceOf(box))
      assertFalse(Type.valueOf("typed.Lost").exists)
      // Creates an example.Server pointed at this application's own port, and checkStatus must
      // report success, showing the plugin's code answers for its type.
      val server = Type.valueOf("example.Server").getDescriptor.newInstance[Configuration]("Configuration/Custom/Configuration1")
      server.setProperty("url", "http://localhost:" + context.asInstanceOf[WebServerApplicationContext].getWebServer.getPort)
      val status = context.getBean(classOf[PluginConfigurationStatusService]).checkStatus(server)
      assertTrue(status.getSuccess, status.getMessage)

      // With the example and typed jars deleted, a stop and start removes their extensions and the
      // typed.Box type.
      Files.delete(plugins.resolve("LOCAL/example-plugin-1.0.0.jar"))
      Files.delete(plugins.resolve("LOCAL/typed-1.0.0.jar"))
      manager.stop()
      manager.start()
      assertTrue(registry.extensions(classOf[McpToolset]).isEmpty)
      assertFalse(box.exists)
      // The test's manager is stopped before the booter stops in the finally block.
      manager.stop()
    } finally XlrBooter.stop()
  }
}
