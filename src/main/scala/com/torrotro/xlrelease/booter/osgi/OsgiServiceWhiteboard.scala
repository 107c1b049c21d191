package com.torrotro.xlrelease.booter.osgi

import org.osgi.framework.BundleContext

/** Takes part in the OSGi runtime: attached once it has started, detached before it stops. */
trait OsgiServiceWhiteboard {
  def attach(context: BundleContext): Unit
  def detach(): Unit
}
