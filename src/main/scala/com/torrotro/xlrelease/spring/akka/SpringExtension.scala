/*
 * Lets Akka create actors whose instances come from Spring. The one SpringExtension object is both
 * the Spring bean, which gets the ApplicationContext injected, and the Akka extension, which gets
 * the actor system through createExtension. actorOf works only after Akka has registered the
 * extension.
 */
package com.torrotro.xlrelease.spring.akka

import akka.actor.{Actor, ActorRef, ExtendedActorSystem, Extension, ExtensionId, Props}
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.context.ApplicationContext
import org.springframework.context.annotation.{Bean, Configuration}
import scala.beans.BeanProperty

class SpringExtension extends Extension {
  /**
   * Spring fills this after the bean is exposed. props passes it on without a check, so a missing
   * context shows up only when an actor is produced.
   */
  @BeanProperty @Autowired val applicationContext: ApplicationContext = null
  private var actorSystem: ExtendedActorSystem = _

  def props(actorBeanName: String): Props =
    Props.create(classOf[SpringActorProducer], applicationContext, actorBeanName)

  def props(actorClass: Class[_ <: Actor]): Props =
    Props.create(classOf[TypedSpringActorProducer], applicationContext, actorClass)

  def actorOf(actorClass: Class[_ <: Actor]): ActorRef = {
    if (actorSystem == null) {
      throw new IllegalStateException("Actor system did not create extension yet")
    }
    actorSystem.actorOf(props(actorClass))
  }

  protected def setSystem(system: ExtendedActorSystem): SpringExtension = {
    this.actorSystem = system
    this
  }
}

object SpringExtension extends SpringExtension with ExtensionId[SpringExtension] {
  /**
   * Hands Akka this same object rather than a new one, so Akka's extension and the Spring bean
   * share one context and system.
   */
  override def createExtension(system: ExtendedActorSystem): SpringExtension = setSystem(system)
}

@Configuration
class SpringExtensionConfiguration {
  @Bean def springExtension: SpringExtension = SpringExtension
}
