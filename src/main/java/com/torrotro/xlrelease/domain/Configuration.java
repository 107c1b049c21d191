package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

/**
 * A shared configuration (a server, a credential, a runner ...) that tasks and triggers refer to;
 * each kind is a subtype, many of them declared by plugins.
 */
@Metadata(label = "Configuration", virtual = true, root = Metadata.ConfigurationItemRoot.CONFIGURATION)
public class Configuration extends BaseConfigurationItem {

    @Property(required = false)
    private String title;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
