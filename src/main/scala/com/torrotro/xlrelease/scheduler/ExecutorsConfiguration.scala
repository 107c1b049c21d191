/*
 * Spring configuration that exposes ExecutorsRegistry as an injectable bean.
 */
package com.torrotro.xlrelease.scheduler

import org.springframework.context.annotation.{Bean, Configuration}

@Configuration
class ExecutorsConfiguration {

  @Bean def executorsRegistry = ExecutorsRegistry

}
