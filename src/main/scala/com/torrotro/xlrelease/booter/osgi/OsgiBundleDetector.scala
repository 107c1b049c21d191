package com.torrotro.xlrelease.booter.osgi

import java.io.File
import java.util.jar.JarFile

import scala.util.{Try, Using}

/** Tells OSGi bundles from other files. */
object OsgiBundleDetector {

  /** True for a jar whose manifest names a bundle of manifest version 2. */
  def isOsgiBundle(file: File): Boolean =
    Try(Using.resource(new JarFile(file)) { jar =>
      Option(jar.getManifest).map(_.getMainAttributes).exists { attributes =>
        attributes.getValue("Bundle-SymbolicName") != null && Option(attributes.getValue("Bundle-ManifestVersion")).map(_.trim).contains("2")
      }
    }).getOrElse(false)
}
