/*
 * For each release handed in, the permissions that the checker gives for the release's id are
 * stored, sorted, in the release's $metadata under "security" as a one-entry map under
 * "permissions". isApplicableTo is how the decorator service keeps anything but releases out of
 * decorate.
 */
package com.torrotro.xlrelease.api.internal

import java.util

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem
import com.torrotro.xlrelease.api.internal.EffectiveSecurityDecorator.{EFFECTIVE_SECURITY, PERMISSIONS}
import com.torrotro.xlrelease.domain.Release
import com.torrotro.xlrelease.security.PermissionChecker
import org.springframework.stereotype.Component

import scala.jdk.CollectionConverters._

object EffectiveSecurityDecorator {
  val EFFECTIVE_SECURITY: String = "security"
  val PERMISSIONS: String = "permissions"
}

/**
 * Tells the reader of a release what the current user may do on it.
 */
@Component
class EffectiveSecurityDecorator(permissionChecker: PermissionChecker) extends InternalMetadataDecorator[Release] {

  override val name: String = EFFECTIVE_SECURITY

  override def isApplicableTo(ci: ConfigurationItem): Boolean = ci.isInstanceOf[Release]

  override def decorate(cis: util.Collection[Release]): Unit = cis.forEach { release =>
    // Sorting gives readers the same order every time, whatever order the checker returns the
    // permissions in.
    val permissions = permissionChecker.getPermissions(release.getId).toSeq.sorted.asJava
    // put replaces anything stored earlier under "security"; the inner map from Map.of cannot be
    // changed.
    release.get$metadata().put(EFFECTIVE_SECURITY, util.Map.of(PERMISSIONS, permissions))
  }
}
