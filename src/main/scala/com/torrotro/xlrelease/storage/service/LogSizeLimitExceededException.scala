package com.torrotro.xlrelease.storage.service

/**
 * The log of an execution reached its size limit: it keeps what it has and takes no more.
 */
class LogSizeLimitExceededException(message: String) extends RuntimeException(message)
