/*
 * Implements the OSGi LogService on top of SLF4J. The four log overloads ignore any service
 * reference and write to one fixed-name SLF4J logger. They map the OSGi error, warning and info
 * levels to the matching SLF4J methods, and send every other level to debug. The getLogger
 * variants wrap a named SLF4J logger in BridgedLogger, which forwards each call at the same level
 * and writes audit events at error. The typed getLogger variants accept only the base OSGi Logger
 * type and throw for any other.
 */
package com.torrotro.xlrelease.osgi

import org.osgi.framework.{Bundle, ServiceReference}
import org.osgi.service.log.{LogService, Logger, LoggerConsumer}
import org.slf4j.LoggerFactory

/**
 * Bridges OSGi [[LogService]] calls to SLF4J, routing every `log` call to a single
 * framework-scoped logger.
 */
private[osgi] class Slf4jOsgiLogBridge extends LogService {

  // Single logger that receives all `log` calls, whatever service reference they carry.
  private val fallback = LoggerFactory.getLogger("com.torrotro.xlrelease.osgi.felix")

  /**
   * A null exception tells logAt to use the single-argument SLF4J call.
   */
  override def log(level: Int, message: String): Unit =
    logAt(fallback, level, message, null)

  override def log(level: Int, message: String, exception: Throwable): Unit =
    logAt(fallback, level, message, exception)

  /**
   * The service reference is not used, so messages from all services land in the same logger.
   */
  override def log(sr: ServiceReference[_], level: Int, message: String): Unit =
    logAt(fallback, level, message, null)

  override def log(sr: ServiceReference[_], level: Int, message: String, exception: Throwable): Unit =
    logAt(fallback, level, message, exception)

  /**
   * The cases compare against the LogService constants by equality; a value such as 99, or the
   * debug constant, falls to the last case and is logged at debug.
   */
  private def logAt(target: org.slf4j.Logger, level: Int, message: String, exception: Throwable): Unit = level match {
    case LogService.LOG_ERROR =>
      if (exception != null) target.error(message, exception) else target.error(message)
    case LogService.LOG_WARNING =>
      if (exception != null) target.warn(message, exception) else target.warn(message)
    case LogService.LOG_INFO =>
      if (exception != null) target.info(message, exception) else target.info(message)
    case _ =>
      if (exception != null) target.debug(message, exception) else target.debug(message)
  }

  /**
   * Each call creates a new wrapper around the SLF4J logger for that name; nothing is cached here.
   */
  override def getLogger(name: String): Logger =
    new Slf4jOsgiLogBridge.BridgedLogger(LoggerFactory.getLogger(name))

  override def getLogger(clazz: Class[_]): Logger =
    new Slf4jOsgiLogBridge.BridgedLogger(LoggerFactory.getLogger(clazz))

  override def getLogger[L <: Logger](name: String, loggerType: Class[L]): L =
    asRequestedType(getLogger(name), loggerType)

  override def getLogger[L <: Logger](clazz: Class[_], loggerType: Class[L]): L =
    asRequestedType(getLogger(clazz), loggerType)

  override def getLogger[L <: Logger](bundle: Bundle, name: String, loggerType: Class[L]): L =
    // The bundle's symbolic name and the given name are joined with a dot, so bundle a.b asking
    // for x gets the SLF4J logger a.b.x.
    asRequestedType(getLogger(bundle.getSymbolicName + "." + name), loggerType)

  // Only the base `org.osgi.service.log.Logger` type is bridged; any other requested type is rejected.
  private def asRequestedType[L <: Logger](logger: Logger, loggerType: Class[L]): L = {
    // The check is exact class equality, so a subinterface such as FormatterLogger is rejected as
    // well.
    if (loggerType != classOf[Logger])
      throw new UnsupportedOperationException(s"Slf4jOsgiLogBridge only bridges the base Logger type, not $loggerType")
    // The cast is not checked at runtime because of erasure; it is correct here because the check
    // above has already limited L to Logger itself.
    logger.asInstanceOf[L]
  }
}

/**
 * Holds the wrapper type returned by the getLogger methods.
 */
private[osgi] object Slf4jOsgiLogBridge {

  /**
   * Forwards every event to the backing SLF4J logger directly, without message decoration.
   */
  private class BridgedLogger(delegate: org.slf4j.Logger) extends Logger {

    /**
     * The name is that of the SLF4J logger, so for a bundle logger it includes the symbolic-name
     * prefix.
     */
    override def getName(): String = delegate.getName

    override def isTraceEnabled(): Boolean = delegate.isTraceEnabled

    override def trace(message: String): Unit = delegate.trace(message)

    override def trace(format: String, arg: AnyRef): Unit = delegate.trace(format, arg)

    override def trace(format: String, arg1: AnyRef, arg2: AnyRef): Unit = delegate.trace(format, arg1, arg2)

    /**
     * The Scala varargs are turned into an array and spread into SLF4J's Object-varargs overload,
     * so the placeholders are filled in the same way.
     */
    override def trace(format: String, arguments: AnyRef*): Unit = delegate.trace(format, arguments.toArray: _*)

    /**
     * The consumer receives this wrapper only when trace is enabled on the delegate, so any work
     * inside it is skipped otherwise; an exception thrown by accept reaches the caller.
     */
    override def trace[E <: Exception](consumer: LoggerConsumer[E]): Unit =
      if (isTraceEnabled) consumer.accept(this)

    override def isDebugEnabled(): Boolean = delegate.isDebugEnabled

    override def debug(message: String): Unit = delegate.debug(message)

    override def debug(format: String, arg: AnyRef): Unit = delegate.debug(format, arg)

    override def debug(format: String, arg1: AnyRef, arg2: AnyRef): Unit = delegate.debug(format, arg1, arg2)

    override def debug(format: String, arguments: AnyRef*): Unit = delegate.debug(format, arguments.toArray: _*)

    /**
     * Gated on debug in the same way as trace, so the consumer is never called while debug is off.
     */
    override def debug[E <: Exception](consumer: LoggerConsumer[E]): Unit =
      if (isDebugEnabled) consumer.accept(this)

    override def isInfoEnabled(): Boolean = delegate.isInfoEnabled

    override def info(message: String): Unit = delegate.info(message)

    override def info(format: String, arg: AnyRef): Unit = delegate.info(format, arg)

    override def info(format: String, arg1: AnyRef, arg2: AnyRef): Unit = delegate.info(format, arg1, arg2)

    override def info(format: String, arguments: AnyRef*): Unit = delegate.info(format, arguments.toArray: _*)

    /**
     * The consumer runs only when info is enabled and logs through this same wrapper.
     */
    override def info[E <: Exception](consumer: LoggerConsumer[E]): Unit =
      if (isInfoEnabled) consumer.accept(this)

    override def isWarnEnabled(): Boolean = delegate.isWarnEnabled

    override def warn(message: String): Unit = delegate.warn(message)

    override def warn(format: String, arg: AnyRef): Unit = delegate.warn(format, arg)

    override def warn(format: String, arg1: AnyRef, arg2: AnyRef): Unit = delegate.warn(format, arg1, arg2)

    override def warn(format: String, arguments: AnyRef*): Unit = delegate.warn(format, arguments.toArray: _*)

    /**
     * The consumer runs only when warn is enabled on the delegate.
     */
    override def warn[E <: Exception](consumer: LoggerConsumer[E]): Unit =
      if (isWarnEnabled) consumer.accept(this)

    override def isErrorEnabled(): Boolean = delegate.isErrorEnabled

    override def error(message: String): Unit = delegate.error(message)

    override def error(format: String, arg: AnyRef): Unit = delegate.error(format, arg)

    override def error(format: String, arg1: AnyRef, arg2: AnyRef): Unit = delegate.error(format, arg1, arg2)

    override def error(format: String, arguments: AnyRef*): Unit = delegate.error(format, arguments.toArray: _*)

    /**
     * The consumer runs only when error is enabled on the delegate.
     */
    override def error[E <: Exception](consumer: LoggerConsumer[E]): Unit =
      if (isErrorEnabled) consumer.accept(this)

    // Audit events are written to the error log.
    override def audit(message: String): Unit = delegate.error(message)

    override def audit(format: String, arg: AnyRef): Unit = delegate.error(format, arg)

    override def audit(format: String, arg1: AnyRef, arg2: AnyRef): Unit = delegate.error(format, arg1, arg2)

    /**
     * Unlike the consumer methods, the audit methods check no level first; whether they print
     * depends only on the delegate's error setting.
     */
    override def audit(format: String, arguments: AnyRef*): Unit = delegate.error(format, arguments.toArray: _*)
  }
}
