package com.torrotro.xlrelease.osgi

/** The context class of a broken Spring-context plugin: it cannot be created. */
class BrokenPluginContext {
  throw new IllegalStateException("broken on purpose")
}
