/*
 * Event carrying whether the external-ID feature is now enabled.
 */
package com.torrotro.xlrelease.service

import com.torrotro.xlrelease.domain.events.XLReleaseEvent

case class ExternalIdFeatureUpdatedEvent(externalIdEnabled: Boolean) extends XLReleaseEvent
