/*
 * Looks up Spring beans from the application context of the ApplicationContextAware class that
 * mixes this in, either by the class behind a ClassTag or by bean name.
 */
package com.torrotro.xlrelease.actors.utils

import scala.reflect.ClassTag
import org.springframework.context.ApplicationContext
import org.springframework.context.ApplicationContextAware

trait ScalaSpringSupport {
  this: ApplicationContextAware =>

  def getApplicationContext: ApplicationContext

  def springBean[T: ClassTag]: T = {
    getApplicationContext.getBean(implicitly[ClassTag[T]].runtimeClass).asInstanceOf[T]
  }

  /**
   * Lookup is by name only, and the cast to erased T is unchecked here.
   */
  def springBean[T: ClassTag](name: String): T = {
    getApplicationContext.getBean(name).asInstanceOf[T]
  }

  def springBeans[T: ClassTag]: java.util.Map[String, T] = {
    getApplicationContext.getBeansOfType(implicitly[ClassTag[T]].runtimeClass.asInstanceOf[Class[T]])
  }
}
