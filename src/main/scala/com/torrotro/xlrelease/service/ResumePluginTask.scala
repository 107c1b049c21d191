package com.torrotro.xlrelease.service

import com.torrotro.xlrelease.domain.PluginTask
import com.torrotro.xlrelease.domain.events.XLReleaseEvent

/**
 * A post action: the suspended plugin task resumes at its resume time (WorkManager).
 */
case class ResumePluginTask(task: PluginTask) extends XLReleaseEvent
