/*
 * A comment item holding its text and, as a containment property, the task it belongs to. This
 * class has no getter or setter for the task.
 */
package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

/**
 * A comment on a task.
 */
@Metadata(label = "Comment")
public class Comment extends BaseConfigurationItem {

    @Property(required = false)
    private String text;

    @Property(required = false, asContainment = true)
    private Task task;

    public String getText() { return text; }
    public void setText(String text) { this.text = text; }
}
