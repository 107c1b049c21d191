package com.torrotro.xlrelease.db

package object sql {

  /** A statement with its positional parameters, in placeholder order. */
  type SqlWithParameters = (String, Seq[AnyRef])
}
