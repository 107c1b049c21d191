package com.torrotro.xlrelease.upgrade.common

import com.torrotro.deployit.server.api.upgrade.Upgrade

/**
 * An upgrade that also initialises a new store: it runs on the first start as well as on a store
 * whose recorded version is older than its own.
 */
abstract class BaseInitializingUpgrade extends Upgrade {
  override def runsOnNewStore(): Boolean = true
}
