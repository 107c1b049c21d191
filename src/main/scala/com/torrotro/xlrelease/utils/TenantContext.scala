package com.torrotro.xlrelease.utils

/** The tenants work is done for. */
object TenantContext {
  /** The tenant of the server's own work. */
  val SYSTEM_TENANT_ID = "system"
}
