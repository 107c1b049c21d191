package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Who may use a kind of task: the roles named here; stored under Configuration/taskAccess. A kind
 * of task without such an item is open to everyone.
 */
@Metadata(label = "Task access", root = Metadata.ConfigurationItemRoot.CONFIGURATION)
public class TaskAccess extends BaseConfigurationItem {

    public static final String ROOT = "Configuration/taskAccess";

    @Property(required = false)
    private String taskType;

    @Property(required = false)
    private List<String> roles = new ArrayList<>();

    public String getTaskType() { return taskType; }
    public List<String> getRoles() { return roles; }
}
