/*
 * Akka actor producers that fetch each actor instance from a Spring ApplicationContext, either by
 * bean name or by class, instead of letting Akka construct it.
 */
package com.torrotro.xlrelease.spring.akka

import akka.actor.{Actor, IndirectActorProducer}
import org.springframework.context.ApplicationContext

class SpringActorProducer(private val applicationContext: ApplicationContext, private val actorBeanName: String) extends IndirectActorProducer {

  /**
   * Akka calls this on every start and restart of the actor, and a bean that is not an Actor fails
   * here with ClassCastException.
   */
  override def produce(): Actor = applicationContext.getBean(actorBeanName).asInstanceOf[Actor]

  /**
   * Only the Actor base type can be reported, because the bean's concrete class is unknown until
   * the lookup.
   */
  override def actorClass: Class[_ <: Actor] = classOf[Actor]
}

class TypedSpringActorProducer(private val applicationContext: ApplicationContext,
                               private val actorClazz: Class[_ <: Actor]) extends IndirectActorProducer {

  override def produce(): Actor = applicationContext.getBean(actorClazz)

  override def actorClass: Class[_ <: Actor] = actorClazz
}
