/*
 * Declares two event types, a group deletion keyed by group name and a membership update keyed by
 * user.
 */
package com.torrotro.xlrelease.security

import com.torrotro.xlrelease.domain.distributed.events.DistributedXLReleaseEvent

/**
 * Being sealed, every subtype lives in this file, so matches over these events can be checked for
 * exhaustiveness.
 */
sealed trait DistributedUserGroupEvent extends DistributedXLReleaseEvent

case class DistributedGroupDeleted(groupName: String) extends DistributedUserGroupEvent

case class DistributedUserGroupMembershipUpdated(user: String) extends DistributedUserGroupEvent
