package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.xlrelease.domain.events.XLReleaseEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The items that an edit changed and the ids of those it removed, to be written together, and the
 * events to publish once they are written: what happened, then the work to start.
 */
public class Changes {

    private final List<ConfigurationItem> updatedItems = new ArrayList<>();
    private final Set<String> removedIds = new LinkedHashSet<>();
    private final List<XLReleaseEvent> operations = new ArrayList<>();
    private final List<XLReleaseEvent> postActions = new ArrayList<>();

    /** Records a changed item; an item recorded twice is kept once. */
    public void update(ConfigurationItem item) {
        if (updatedItems.stream().noneMatch(known -> known == item)) {
            updatedItems.add(item);
        }
    }

    public void remove(String id) {
        removedIds.add(id);
    }

    public void addOperation(XLReleaseEvent operation) {
        operations.add(operation);
    }

    public void addPostAction(XLReleaseEvent postAction) {
        postActions.add(postAction);
    }

    /** The operations, then the post actions. */
    public List<XLReleaseEvent> getEvents() {
        List<XLReleaseEvent> events = new ArrayList<>(operations);
        events.addAll(postActions);
        return events;
    }

    public void addAll(Changes other) {
        other.updatedItems.forEach(this::update);
        removedIds.addAll(other.removedIds);
    }

    public Collection<ConfigurationItem> getUpdatedItems() {
        return updatedItems;
    }

    public Collection<String> getRemovedIds() {
        return removedIds;
    }

    public ConfigurationItem[] toUpdatedItemsArray() {
        return updatedItems.toArray(new ConfigurationItem[0]);
    }
}
