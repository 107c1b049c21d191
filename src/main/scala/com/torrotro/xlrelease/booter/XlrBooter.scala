package com.torrotro.xlrelease.booter

import com.torrotro.xlrelease.config.XlrConfig
import com.torrotro.xlrelease.infrastructure.XLReleasePropertyPlaceholderConfigurer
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
import com.torrotro.deployit.server.upgrade.Upgrader
import org.springframework.context.annotation.{Bean, ComponentScan, FilterType}
import org.springframework.context.{ApplicationContext, ConfigurableApplicationContext}
import org.springframework.core.Ordered
import org.springframework.core.io.FileSystemResource

/**
 * The start of the server: the Spring application of every component and JAX-RS resource under
 * com.torrotro, served by the embedded Jetty of CustomJettyConfiguration, with the JAX-RS resources
 * and providers among its beans served through RESTEasy. Once the application is up, the upgrades
 * bring the stored data up to date.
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

  def reboot(): Unit = XlrBooter.reboot()
}

object XlrBooter extends Logging {

  val ServerSettings = "conf/deployit.conf"

  @volatile private var context: Option[ConfigurableApplicationContext] = None

  def main(args: Array[String]): Unit = start()

  def start(): ConfigurableApplicationContext = synchronized {
    val started = SpringApplication.run(classOf[XlrBooter])
    context = Some(started)
    started.getBean(classOf[Upgrader]).upgrade()
    started
  }

  def stop(): Unit = synchronized {
    context.foreach(_.close())
    context = None
  }

  /** Stops and starts the application in this process, from a thread outside of it. */
  def reboot(): Unit = new Thread(() => {
    logger.info("Rebooting the server")
    stop()
    start()
  }, "xlr-reboot").start()
}
