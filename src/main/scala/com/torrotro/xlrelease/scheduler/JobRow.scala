package com.torrotro.xlrelease.scheduler

/**
 * A job as the jobs table of a cluster keeps it; only the type, which the cluster mode fills.
 */
trait JobRow
