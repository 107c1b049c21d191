/*
 * Stand-in for the platform's batch of repository changes, which cannot be had.
 */
package com.torrotro.deployit.repository;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.util.ArrayList;
import java.util.List;

public class ChangeSet {

    private final List<ConfigurationItem> creates = new ArrayList<>();
    private final List<ConfigurationItem> updates = new ArrayList<>();
    private final List<String> deletes = new ArrayList<>();

    public ChangeSet create(ConfigurationItem item) {
        creates.add(item);
        return this;
    }

    public ChangeSet update(ConfigurationItem item) {
        updates.add(item);
        return this;
    }

    public ChangeSet delete(ConfigurationItem item) {
        deletes.add(item.getId());
        return this;
    }

    public List<ConfigurationItem> getCreates() { return creates; }
    public List<ConfigurationItem> getUpdates() { return updates; }
    public List<String> getDeletes() { return deletes; }
}
