package com.torrotro.xlrelease.osgi.spring

import com.torrotro.xlrelease.osgi.PluginExecutionContext.SYSTEM_ADMIN_AUTHENTICATION
import org.springframework.security.core.context.SecurityContextHolder

import java.util.concurrent.Callable

/**
 * Executes plugin-originated calls with the plugin's class loader as the thread context
 * class loader (TCCL) and a transient system admin SecurityContext.
 *
 * <p>The previous TCCL and SecurityContext are restored once the call completes.
 */
object PluginExecutionContext {

  def withPluginTccl[T](classLoader: ClassLoader)(action: => T): T = {
    val previousContext = SecurityContextHolder.getContext
    val previousTccl = Thread.currentThread().getContextClassLoader
    try {
      Thread.currentThread().setContextClassLoader(classLoader)
      // A fresh context is set instead of mutating the current one, which may be shared with the
      // caller and is put back unchanged afterwards.
      val systemContext = SecurityContextHolder.createEmptyContext
      systemContext.setAuthentication(SYSTEM_ADMIN_AUTHENTICATION)
      SecurityContextHolder.setContext(systemContext)
      action
    } finally {
      // Runs even when the action throws, so the caller's identity and class loader never leak
      // from a failed plugin call.
      SecurityContextHolder.setContext(previousContext)
      Thread.currentThread().setContextClassLoader(previousTccl)
    }
  }

  /**
   * Overloads for Java callers passing Callable or Runnable.
   */
  def withPluginTccl[T](classLoader: ClassLoader, action: Callable[T]): T =
    withPluginTccl(classLoader)(action.call())

  def withPluginTccl(classLoader: ClassLoader, action: Runnable): Unit =
    withPluginTccl(classLoader)(action.run())
}
