/*
 * Stand-in for the platform's record of the version that the store's data of a component has
 * reached.
 */
package com.torrotro.deployit.server.upgrade;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

@Metadata(label = "Component version", description = "The version that the stored data of a component has reached")
public class ComponentVersion extends BaseConfigurationItem {

    @Property
    private String version;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
