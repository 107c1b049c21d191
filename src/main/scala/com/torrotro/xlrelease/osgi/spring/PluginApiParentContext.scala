package com.torrotro.xlrelease.osgi.spring

import com.torrotro.xlrelease.osgi.HostApiCatalog
import org.springframework.context.support.GenericApplicationContext

object PluginApiParentContext {
  /**
   * Build the parent context shared by all plugins.
   *
   * @param hostApiCatalog     the host API registrations, each of which will be registered as a plain
   *                           singleton under its service class name.
   * @param extensionRegistry  the plugin extension registry (registered as a plain singleton).
   * @param eventSubscriptions the plugin event subscriptions (registered the same way).
   */
  def create(hostApiCatalog: HostApiCatalog,
             extensionRegistry: PluginExtensionRegistryImpl,
             eventSubscriptions: PluginEventSubscriptionsImpl): GenericApplicationContext = {
    val ctx = new GenericApplicationContext()

    // Host API, registered as plain Spring singletons before the context is refreshed.
    hostApiCatalog.entries.foreach { entry =>
      // Each entry is keyed by its service class name, so two entries with the same service class
      // clash; Spring's registerSingleton rejects a second object under a name already bound.
      ctx.getBeanFactory.registerSingleton(entry.serviceClass.getName, entry.instance)
    }

    // Keyed by the Impl class name, so lookups by name must use this class, not an interface.
    ctx.getBeanFactory.registerSingleton(classOf[PluginExtensionRegistryImpl].getName, extensionRegistry)
    ctx.getBeanFactory.registerSingleton(classOf[PluginEventSubscriptionsImpl].getName, eventSubscriptions)

    // A GenericApplicationContext can be refreshed only once.
    ctx.refresh()
    ctx
  }
}
