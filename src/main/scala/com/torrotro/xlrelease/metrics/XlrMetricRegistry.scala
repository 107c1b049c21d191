/*
 * Keeps one shared Dropwizard metrics registry for the whole JVM.
 */
package com.torrotro.xlrelease.metrics

object XlrMetricRegistry {
  /**
   * Built once, when the object is first accessed.
   */
  val metricRegistry = new com.codahale.metrics.MetricRegistry()
}
