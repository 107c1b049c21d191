package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

/**
 * In a parallel group, makes the target task wait until the source task is done.
 */
@Metadata(label = "Link")
public class Link extends BaseConfigurationItem {

    @Property(required = false)
    private Task source;

    @Property(required = false)
    private Task target;

    @Property(required = false, asContainment = true)
    private ParallelGroup parallelGroup;

    public Task getSource() { return source; }
    public Task getTarget() { return target; }
}
