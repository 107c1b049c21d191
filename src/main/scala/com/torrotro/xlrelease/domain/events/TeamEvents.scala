package com.torrotro.xlrelease.domain.events

import java.util

import com.torrotro.xlrelease.domain.{Release, Team}

case class TeamCreatedEvent(release: Release, team: Team) extends XLReleaseEvent

case class TeamUpdatedEvent(release: Release, original: Team, updated: Team) extends XLReleaseEvent

case class TeamDeletedEvent(release: Release, team: Team) extends XLReleaseEvent

/**
 * The teams, and so the permissions, of a release changed.
 */
case class PermissionsUpdatedEvent(teams: util.List[Team]) extends XLReleaseEvent
