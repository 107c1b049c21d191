package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;

import java.util.ArrayList;
import java.util.List;

/**
 * A group whose tasks run at the same time, except where a link makes one wait for another.
 */
@Metadata(label = "Parallel group")
public class ParallelGroup extends TaskGroup {

    @Property(required = false, asContainment = true)
    private List<Link> links = new ArrayList<>();

    /** The links from or to the task. */
    public List<Link> getLinksOf(Task task) {
        return new ArrayList<>(links.stream().filter(link -> task.equals(link.getSource()) || task.equals(link.getTarget())).toList());
    }

    public List<Link> getLinks() { return links; }
}
