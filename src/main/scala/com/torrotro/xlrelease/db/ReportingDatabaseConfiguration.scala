/*
 * Builds the reporting beans from xl.reporting.db: a data source, a JdbcTemplate on it, a SQL
 * dialect chosen from the URL, and a table initializer for the archive tables in that dialect. The
 * qualifiers pick these beans by their method names.
 */
package com.torrotro.xlrelease.db

import javax.sql.DataSource

import com.torrotro.xlrelease.config.XlrConfig
import com.torrotro.xlrelease.db.sql.SqlBuilder.Dialect
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.boot.jdbc.DataSourceBuilder
import org.springframework.context.annotation.{Bean, Configuration}
import org.springframework.jdbc.core.JdbcTemplate

/**
 * The reporting database of the settings (xl.reporting.db), its SQL dialect, and the initializer of
 * its tables.
 */
@Configuration
class ReportingDatabaseConfiguration {

  @Bean
  def reportingDataSource(xlrConfig: XlrConfig): DataSource = {
    val settings = xlrConfig.reporting.db
    // An empty url setting has already become an H2 file named reporting in the work folder (see
    // XlrConfig).
    DataSourceBuilder.create().url(settings.url).username(settings.username).password(settings.password).build()
  }

  @Bean
  def reportingJdbcTemplate(@Qualifier("reportingDataSource") dataSource: DataSource): JdbcTemplate = new JdbcTemplate(dataSource)

  /**
   * A URL with no matching dialect, such as one starting jdbc:oracle:, throws
   * IllegalArgumentException here, and the context fails to start.
   */
  @Bean
  def reportingSqlDialect(xlrConfig: XlrConfig): Dialect = Dialect.forUrl(xlrConfig.reporting.db.url)

  @Bean
  def reportingDbInitializer(@Qualifier("reportingJdbcTemplate") jdbcTemplate: JdbcTemplate,
                             @Qualifier("reportingSqlDialect") dialect: Dialect): XLReleaseDbInitializer =
    new XLReleaseDbInitializer(jdbcTemplate, ArchivedReleases.tables(dialect))
}
