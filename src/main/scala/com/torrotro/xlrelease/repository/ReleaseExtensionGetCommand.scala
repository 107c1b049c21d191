package com.torrotro.xlrelease.repository

import com.torrotro.xlrelease.domain.ReleaseExtension

/**
 * ReleaseExtensionCommand is parameterised with Option[T], unlike TaskGetCommand, which passes
 * plain T.
 */
case class ReleaseExtensionGetCommand[T <: ReleaseExtension](extensionId: String) extends ReleaseExtensionCommand[Option[T]]
