/*
 * Keeps, per canonical id, the time of the latest updateLastActive call.
 */
package com.torrotro.xlrelease.service

import java.util.Date
import java.util.concurrent.ConcurrentHashMap

import org.springframework.stereotype.Service

/**
 * Remembers when each user was last active.
 */
@Service
class UserLastActiveActorService {

  private val lastActive = new ConcurrentHashMap[String, Date]()

  /**
   * A later call replaces the earlier time.
   */
  def updateLastActive(canonicalId: String): Unit = lastActive.put(canonicalId, new Date())
}
