package com.torrotro.xlrelease.script

import com.torrotro.deployit.plugin.api.reflect.PropertyKind
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem
import com.torrotro.deployit.util.PasswordEncrypter
import com.torrotro.xlrelease.repository.CiHelper

/**
 * The password values of items as a run uses them.
 */
object EncryptionHelper {

  /** Decrypts, in place, the passwords of the item and of the items it contains. */
  def decrypt(ci: ConfigurationItem): Unit = {
    ci.getType.getDescriptor.getPropertyDescriptors.forEach { pd =>
      if (pd.isPassword && pd.getKind == PropertyKind.STRING && pd.get(ci) != null) {
        pd.set(ci, PasswordEncrypter.getInstance.ensureDecrypted(pd.get(ci).toString))
      }
    }
    CiHelper.containedItems(ci).forEach(decrypt)
  }
}
