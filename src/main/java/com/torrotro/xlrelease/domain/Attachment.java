package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

import java.io.File;

/**
 * A file attached to a release or a task; the file is kept outside the store.
 */
@Metadata(label = "Attachment")
public class Attachment extends BaseConfigurationItem {

    @Property(required = false, asContainment = true)
    private Release release;

    private transient File file;

    public File getFile() { return file; }
    public void setFile(File file) { this.file = file; }
}
