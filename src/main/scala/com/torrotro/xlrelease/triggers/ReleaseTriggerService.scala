package com.torrotro.xlrelease.triggers

import com.torrotro.xlrelease.actors.triggers.TriggerActorService
import com.torrotro.xlrelease.domain.ReleaseTrigger
import com.torrotro.xlrelease.repository.ReleaseTriggers
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

/**
 * The release triggers as the trigger actors read and store them.
 */
@Service
class ReleaseTriggerService @Autowired()(releaseTriggers: ReleaseTriggers, triggerActorService: TriggerActorService) {

  def findById(triggerId: String): ReleaseTrigger = releaseTriggers.find(triggerId)

  /**
   * Stores the trigger. With executeScript the runs of its script follow what was stored: its
   * template's trigger actor starts or stops polling it. Storing what a run found (its state and
   * variables) passes false, as that changes nothing about the runs.
   */
  def update(trigger: ReleaseTrigger, executeScript: Boolean = true): Unit = {
    releaseTriggers.update(trigger)
    if (executeScript) triggerActorService.triggerChanged(trigger)
  }
}
