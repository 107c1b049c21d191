package com.torrotro.xlrelease.domain.events

import com.torrotro.xlrelease.domain.{Release, ReleaseTrigger}

/**
 * How a release or template came to be created.
 */
sealed trait ReleaseCreationSource

case class CreatedWithoutTemplate() extends ReleaseCreationSource

case class CreatedFromTemplate(templateId: String) extends ReleaseCreationSource

case class Imported() extends ReleaseCreationSource

/**
 * The source is null for a template created in the editor and for a release that the editor created
 * without template.
 */
case class ReleaseCreatedEvent(release: Release, creationSource: ReleaseCreationSource) extends XLReleaseEvent

case class ReleaseUpdatedEvent(original: Release, updated: Release) extends XLReleaseEvent

case class ReleaseDeletedEvent(release: Release) extends XLReleaseEvent

case class ReleaseDuplicatedEvent(release: Release) extends XLReleaseEvent

case class ReleaseOverdueEvent(release: Release) extends XLReleaseEvent

case class TriggerCreatedNewReleaseEvent(trigger: ReleaseTrigger, template: Release, release: Release) extends XLReleaseEvent
