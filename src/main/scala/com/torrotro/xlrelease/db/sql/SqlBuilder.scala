package com.torrotro.xlrelease.db.sql

object SqlBuilder {

  /**
   * What differs between the databases the reporting SQL runs on: the clause that ends a query at a
   * number of rows (bound as its last parameter) and the column types of the binary JSON and of the
   * dates.
   */
  final case class Dialect(limitClause: String, binaryType: String, timestampType: String)

  object Dialect {
    private val Limit = "LIMIT ?"
    private val FetchFirst = "FETCH FIRST ? ROWS ONLY"

    /** The dialect of the database that a JDBC URL names. */
    def forUrl(url: String): Dialect = url.toLowerCase match {
      case u if u.startsWith("jdbc:h2:") => Dialect(Limit, "BLOB", "TIMESTAMP")
      case u if u.startsWith("jdbc:postgresql:") => Dialect(Limit, "BYTEA", "TIMESTAMP")
      case u if u.startsWith("jdbc:mariadb:") || u.startsWith("jdbc:mysql:") => Dialect(Limit, "LONGBLOB", "DATETIME(3)")
      case u if u.startsWith("jdbc:derby:") => Dialect(FetchFirst, "BLOB", "TIMESTAMP")
      case _ => throw new IllegalArgumentException(s"No reporting SQL dialect for the database of $url")
    }
  }
}
