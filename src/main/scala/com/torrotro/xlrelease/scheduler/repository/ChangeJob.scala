package com.torrotro.xlrelease.scheduler.repository

/**
 * A change of a stored job (JobRow); only the type, which the cluster mode fills.
 */
trait ChangeJob
