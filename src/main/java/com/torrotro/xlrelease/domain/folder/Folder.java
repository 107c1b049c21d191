/*
 * A folder item with a title, stored under the Applications root.
 */
package com.torrotro.xlrelease.domain.folder;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

/**
 * A folder of templates and releases under the Applications root.
 */
@Metadata(label = "Folder", root = Metadata.ConfigurationItemRoot.APPLICATIONS)
public class Folder extends BaseConfigurationItem {

    /**
     * Takes the node name of that same Applications root from the metadata API, so it follows
     * whatever name that root has there.
     */
    public static final String ROOT_FOLDER_ID = Metadata.ConfigurationItemRoot.APPLICATIONS.getRootNodeName();

    @Property(required = false)
    private String title;

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
}
