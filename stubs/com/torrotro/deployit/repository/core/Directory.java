/*
 * Stand-in for the platform's directory CI, which cannot be had: a node that groups other items.
 */
package com.torrotro.deployit.repository.core;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

@Metadata(label = "Directory", description = "A folder that groups other items")
public class Directory extends BaseConfigurationItem {
}
