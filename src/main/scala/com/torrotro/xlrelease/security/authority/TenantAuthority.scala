package com.torrotro.xlrelease.security.authority

import org.springframework.security.core.GrantedAuthority

/** The authority to act for a tenant. */
case class TenantAuthority(tenantId: String) extends GrantedAuthority {
  override def getAuthority: String = tenantId
}
