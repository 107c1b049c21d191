package com.torrotro.xlrelease.repository

import java.util

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem
import com.torrotro.xlrelease.domain.Attachment

/**
 * Containers is a Java collection, so Scala collection methods need a conversion first.
 */
case class AttachmentDeleteCommand(containers: util.Collection[ConfigurationItem], attachment: Attachment, removeAttachment: Boolean) extends AttachmentRepositoryCommand
