package com.torrotro.xlrelease.booter

import com.torrotro.deployit.plugin.api.reflect.{Descriptor, DescriptorRegistry, PropertyDescriptor, Type}
import com.torrotro.deployit.plugin.api.udm.Property
import com.torrotro.deployit.server.upgrade.Upgrader
import com.torrotro.xlplatform.hotstandby.{ClusterMode, NodeState}
import com.torrotro.xlplatform.synthetic.TypeSpecification
import com.torrotro.xlrelease.actors.ActorSystemHolder
import com.torrotro.xlrelease.actors.cluster.XlrCluster
import com.torrotro.xlrelease.actors.initializer.ActorsInitializer
import com.torrotro.xlrelease.booter.osgi.OsgiBundleTypeSpecificationRepository
import com.torrotro.xlrelease.config.XlrConfig
import com.torrotro.xlrelease.infrastructure.XLReleasePropertyPlaceholderConfigurer
import com.torrotro.xlrelease.osgi.OsgiRuntimeLifecycleManager
import com.torrotro.xlrelease.scheduler.WorkManager
import com.torrotro.xlrelease.service.ClusterBroadcastService
import grizzled.slf4j.Logging
import jakarta.servlet.ServletConfig
import jakarta.ws.rs.Path
import jakarta.ws.rs.ext.Provider
import org.jboss.resteasy.core.ResteasyDeploymentImpl
import org.jboss.resteasy.plugins.server.servlet.HttpServlet30Dispatcher
import org.jboss.resteasy.spi.ResteasyDeployment
import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer
import org.springframework.boot.SpringApplication
import org.springframework.boot.SpringBootConfiguration
import org.springframework.boot.autoconfigure.EnableAutoConfiguration
import org.springframework.boot.web.servlet.ServletRegistrationBean
import org.springframework.context.annotation.{Bean, ComponentScan, FilterType}
import org.springframework.context.{ApplicationContext, ConfigurableApplicationContext}
import org.springframework.core.Ordered
import org.springframework.core.annotation.MergedAnnotation
import org.springframework.core.io.FileSystemResource

import scala.collection.mutable

/**
 * The start of the server: the Spring application of every component and JAX-RS resource under
 * com.torrotro, served by the embedded Jetty of CustomJettyConfiguration, with the JAX-RS resources
 * and providers among its beans served through RESTEasy. Once the application is up, the upgrades
 * bring the stored data up to date, the OSGi runtime starts with the plugins under ./plugins, the
 * runner threads of the plugin tasks start, and the actors that run the releases start (the actor
 * system itself is made before the upgrades).
 * It also boots the CI types that plugins declare.
 */
@SpringBootConfiguration
@EnableAutoConfiguration
@ComponentScan(basePackages = Array("com.torrotro"), includeFilters = Array(new ComponentScan.Filter(`type` = FilterType.ANNOTATION, classes = Array(classOf[Path]))))
class XlrBooter {

  @Bean
  def xlrConfig: XlrConfig = XlrConfig.getInstance()

  @Bean
  def propertyPlaceholderConfigurer: PropertyPlaceholderConfigurer = {
    val configurer = new XLReleasePropertyPlaceholderConfigurer
    configurer.setLocation(new FileSystemResource(XlrBooter.ServerSettings))
    configurer.setSystemPropertiesMode(PropertyPlaceholderConfigurer.SYSTEM_PROPERTIES_MODE_OVERRIDE)
    configurer.setIgnoreUnresolvablePlaceholders(true)
    configurer.setOrder(Ordered.HIGHEST_PRECEDENCE)
    configurer
  }

  @Bean
  def resteasyServlet(context: ApplicationContext): ServletRegistrationBean[HttpServlet30Dispatcher] =
    new ServletRegistrationBean(new HttpServlet30Dispatcher {
      override def init(servletConfig: ServletConfig): Unit = {
        val deployment = new ResteasyDeploymentImpl
        deployment.start()
        context.getBeansWithAnnotation(classOf[Provider]).values.forEach(deployment.getProviderFactory.registerProviderInstance(_))
        context.getBeansWithAnnotation(classOf[Path]).values.forEach(deployment.getRegistry.addSingletonResource(_))
        servletConfig.getServletContext.setAttribute(classOf[ResteasyDeployment].getName, deployment)
        super.init(servletConfig)
      }
    }, "/*")

  /** The plugin type repositories, each with the types registered from it. */
  private val pluginTypes = mutable.LinkedHashMap[OsgiBundleTypeSpecificationRepository, List[Type]]()

  /** Adds the CI types that the repository's plugins declare to the type system. */
  def registerTypeSpecificationRepository(repository: OsgiBundleTypeSpecificationRepository): Unit = synchronized {
    pluginTypes.put(repository, XlrBooter.registerTypes(repository.findAll))
  }

  /** Takes the repository's types out of the type system. */
  def unregisterTypeSpecificationRepository(repository: OsgiBundleTypeSpecificationRepository): Unit = synchronized {
    pluginTypes.remove(repository).foreach(_.foreach(DescriptorRegistry.unregister))
  }

  /** Boots the plugin types again, after plugins came or went. */
  def reboot(): Unit = synchronized {
    pluginTypes.keys.toList.foreach { repository =>
      unregisterTypeSpecificationRepository(repository)
      registerTypeSpecificationRepository(repository)
    }
  }
}

object XlrBooter extends Logging {

  val ServerSettings = "conf/server.conf"

  @volatile private var context: Option[ConfigurableApplicationContext] = None

  def main(args: Array[String]): Unit = start()

  def start(): ConfigurableApplicationContext = synchronized {
    // The beans of the cluster modes are in the Spring profile of the mode.
    val application = new SpringApplication(classOf[XlrBooter])
    application.setAdditionalProfiles(XlrConfig.getInstance().clusterMode.toString)
    val started = application.run()
    context = Some(started)
    started.getBean(classOf[ActorSystemHolder]).start()
    started.getBean(classOf[Upgrader]).upgrade()
    // Spring does not start it (isAutoStartup is false), but stops it when the context closes.
    started.getBean(classOf[OsgiRuntimeLifecycleManager]).start()
    // The runner threads, which run the plugin tasks' jobs.
    started.getBean(classOf[WorkManager]).start()
    // A node alone does the work; in the cluster modes the cluster makes this node active and
    // starts the actors.
    val actorsInitializer = started.getBean(classOf[ActorsInitializer])
    if (started.getBean(classOf[XlrConfig]).clusterMode == ClusterMode.Default) {
      NodeState.setActive(true)
      actorsInitializer.initialize()
    } else {
      val actorSystem = started.getBean(classOf[ActorSystemHolder]).actorSystem
      started.getBean(classOf[ClusterBroadcastService]).listen(actorSystem)
      XlrCluster(actorSystem).start(() => actorsInitializer.initialize())
    }
    started
  }

  def stop(): Unit = synchronized {
    context.foreach(_.close())
    context = None
  }

  /**
   * Registers the types in order, so that one may be based on a type declared before it; a type based
   * on an unknown one is left out. Returns the types registered.
   */
  private def registerTypes(specifications: List[TypeSpecification]): List[Type] = specifications.flatMap { spec =>
    val base = Type.valueOf(spec.superType)
    if (!base.exists) {
      logger.warn(s"Plugin type ${spec.typeName} is left out: its base type $base is unknown")
      None
    } else {
      val descriptor = new Descriptor(Type.valueOf(spec.typeName), base.getDescriptor, spec.label, spec.description, spec.virtual)
      spec.properties.foreach { property =>
        val annotation = MergedAnnotation.of(classOf[Property], property.attributes).synthesize()
        descriptor.addSyntheticProperty(new PropertyDescriptor(descriptor, property.name, property.kind, annotation, annotation.defaultValue))
      }
      DescriptorRegistry.register(descriptor)
      Some(descriptor.getType)
    }
  }
}
