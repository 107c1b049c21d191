package com.torrotro.xlrelease.osgi

import java.util.concurrent.Callable

import com.torrotro.xlrelease.security.authority.TenantAuthority
import com.torrotro.xlrelease.user.User
import com.torrotro.xlrelease.utils.TenantContext
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken
import org.springframework.security.core.GrantedAuthority
import org.springframework.security.core.authority.SimpleGrantedAuthority
import org.springframework.security.core.context.SecurityContextHolder

/**
  * Scopes the plugin-execution context for a span of work: the plugin's classloader as the thread's context classloader, and optionally a system-admin
  * authentication installed in the Spring [[SecurityContextHolder]].
  *
  * [[withPluginTccl]] sets the given classloader as TCCL for the span. Cleanup is `finally`-scoped and reentrancy-safe (the outer TCCL and security context
  * are restored).
  *
  * [[withSystemAuthentication]] installs [[SYSTEM_ADMIN_AUTHENTICATION]] (`username = User.SYSTEM`, `ROLE_ADMIN` + system-tenant [[TenantAuthority]]) for
  * the span, for work running on threads that carry no user's authentication.
  */
object PluginExecutionContext {

  /**
   * This is an immutable list shared by the single token below.
   */
  private val authorities: java.util.List[GrantedAuthority] = java.util.List.of(
    new SimpleGrantedAuthority("ROLE_ADMIN"),
    new TenantAuthority(TenantContext.SYSTEM_TENANT_ID))

  /**
    * The system-admin authentication installed for a plugin-dispatched span, derived from [[User.SYSTEM]] and the system tenant.
    */
  val SYSTEM_ADMIN_AUTHENTICATION: UsernamePasswordAuthenticationToken =
    // The three-argument constructor marks the token as authenticated. The credentials are blank.
    new UsernamePasswordAuthenticationToken(User.SYSTEM, "", authorities)

  def withPluginTccl[T](classLoader: ClassLoader)(action: => T): T = {
    // Both values are read before any change, so nested calls unwind to their own caller's state.
    val previousContext = SecurityContextHolder.getContext
    val previousTccl = Thread.currentThread().getContextClassLoader
    try {
      Thread.currentThread().setContextClassLoader(classLoader)
      // A fresh context carrying the same authentication, so changes made inside the span don't leak into the caller's context
      val scopedContext = SecurityContextHolder.createEmptyContext()
      // Only the context is fresh; the authentication object is the caller's. If the caller had
      // none, this is null.
      scopedContext.setAuthentication(previousContext.getAuthentication)
      SecurityContextHolder.setContext(scopedContext)
      action
    } finally {
      // The caller's original context object is put back, not a copy.
      SecurityContextHolder.setContext(previousContext)
      Thread.currentThread().setContextClassLoader(previousTccl)
    }
  }

  /** Java-friendly overload: scope a plugin TCCL around a [[Callable]] (its checked `Exception` is the caller's to handle). */
  def withPluginTccl[T](classLoader: ClassLoader, action: Callable[T]): T =
    // `action.call()` is passed by-name, so it runs inside the span. Its checked exception passes
    // through unwrapped.
    withPluginTccl(classLoader)(action.call())

  /** Java-friendly overload for a [[Runnable]] side-effect span. */
  def withPluginTccl(classLoader: ClassLoader, action: Runnable): Unit =
    withPluginTccl(classLoader)(action.run())

  /**
    * Install the [[SYSTEM_ADMIN_AUTHENTICATION]] into the Spring [[SecurityContextHolder]] for the dispatched span and restore the caller's context on exit.
    *
    * Reentrancy-safe (the prior security context is captured and restored even if the caller had one set).
    */
  def withSystemAuthentication[T](action: => T): T = {
    val previousContext = SecurityContextHolder.getContext
    try {
      // A new context is set rather than mutating the current one. Otherwise the captured
      // `previousContext` would hold the system authentication when it is restored.
      val systemContext = SecurityContextHolder.createEmptyContext()
      systemContext.setAuthentication(SYSTEM_ADMIN_AUTHENTICATION)
      SecurityContextHolder.setContext(systemContext)
      action
    } finally SecurityContextHolder.setContext(previousContext)
  }

  /** Java-friendly overload: install the system-admin authentication around a [[Callable]] (its checked `Exception` is the caller's to handle). */
  def withSystemAuthentication[T](action: Callable[T]): T =
    withSystemAuthentication(action.call())

  /** Java-friendly overload for a [[Runnable]] side-effect span. */
  def withSystemAuthentication(action: Runnable): Unit =
    withSystemAuthentication(action.run())
}
