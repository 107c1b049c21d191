/*
 * Stand-in for the platform's root CI, which cannot be had: one of the top nodes of the store
 * (Applications, Configuration).
 */
package com.torrotro.deployit.repository.internal;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

@Metadata(label = "Root", description = "A top node of the repository")
public class Root extends BaseConfigurationItem {
}
