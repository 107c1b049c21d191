/*
 * Creates and deletes ordering links between direct children of a parallel group. create() loads
 * the container, source and target, builds the link, validates it, attaches it to the group,
 * persists it and publishes an event. delete() removes the link and, when the target is not
 * already set to wait for its scheduled start date, sets that flag. The target change is saved in
 * the same LinkDeleteCommand, and a LinkDeletedEvent, plus a TaskUpdatedEvent if the target
 * changed, is published. A link that cannot be found is logged at debug level and skipped.
 */
package com.torrotro.xlrelease.repository;

import com.codahale.metrics.annotation.Timed;
import com.google.common.base.Preconditions;
import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.repository.ChangeSet;
import com.torrotro.xlrelease.builder.LinkBuilder;
import com.torrotro.xlrelease.domain.Link;
import com.torrotro.xlrelease.domain.ParallelGroup;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.events.LinkCreatedEvent;
import com.torrotro.xlrelease.domain.events.LinkDeletedEvent;
import com.torrotro.xlrelease.domain.events.TaskUpdatedEvent;
import com.torrotro.xlrelease.domain.events.XLReleaseEvent;
import com.torrotro.xlrelease.events.XLReleaseEventBus;
import com.torrotro.xlrelease.service.CiIdService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

import scala.Option;

@Repository
public class Links {

    private static final Logger logger = LoggerFactory.getLogger(Links.class);

    private CiIdService ciIdService;
    private XlrRepository xlrRepository;
    private Tasks tasks;
    private XLReleaseEventBus eventBus;

    @Autowired
    public Links(CiIdService ciIdService, XlrRepository xlrRepository, Tasks tasks, XLReleaseEventBus eventBus) {
        this.ciIdService = ciIdService;
        this.xlrRepository = xlrRepository;
        this.tasks = tasks;
        this.eventBus = eventBus;
    }

    @Timed
    public Link create(String containerId, String sourceId, String targetId) {

        Task container = tasks.getTaskWithoutDecoration(containerId);
        Task source = tasks.getTaskWithoutDecoration(sourceId);
        Task target = tasks.getTaskWithoutDecoration(targetId);

        // Built before validation because the duplicate check below compares this link's source
        // and target.
        Link link = LinkBuilder.newLink().withId(ciIdService.getUniqueId(Type.valueOf(Link.class), containerId)).withSource(source).withTarget(target).build();

        // checkArgument failures throw IllegalArgumentException, and checkState failures throw
        // IllegalStateException.
        Preconditions.checkArgument(container instanceof ParallelGroup, "You can't add a link to a container that's not a parallel group.");
        Preconditions.checkState(!container.hasBeenStarted(), "You can't add a link to a container that has already been started.");
        Preconditions.checkState(uniqueLinkWithinContainer(container, link), "You can't add the same link twice within a parallel group.");
        // Only direct children qualify; a task nested one level deeper has a different container
        // and is rejected.
        Preconditions.checkArgument(source.getContainer().equals(container), "You can't add a link whose source isn't a direct child of the container.");
        Preconditions.checkArgument(target.getContainer().equals(container), "You can't add a link whose target isn't a direct child of the container.");

        ((ParallelGroup) container).getLinks().add(link);
        // Sets both directions in memory before persisting.
        link.setParallelGroup((ParallelGroup) container);

        xlrRepository.handle(new LinkCreateCommand(link));

        eventBus.publish(new LinkCreatedEvent(link));

        return link;
    }

    @Timed
    public void delete(String linkId) {
        try {
            // A NotFoundException here is caught below, so deleting an unknown id just logs.
            Link link = xlrRepository.handle(new LinkGetCommand(linkId));
            ParallelGroup parallelGroup = link.getParallelGroup();
            Preconditions.checkState(!parallelGroup.hasBeenStarted(), "Can't remove a link from a container that has already been started");

            Task target = link.getTarget();

            final List<XLReleaseEvent> events = new ArrayList<>();

            ChangeSet changeSet = new ChangeSet();
            changeSet.delete(link);
            events.add(new LinkDeletedEvent(link));

            // The target is only touched when its flag is false; if it already waits, only the
            // link is deleted and one event is published.
            final boolean isTargetNeedUpdate = target.isWaitForScheduledStartDate() == false;
            Task targetToUpdate = null;
            if (isTargetNeedUpdate) {
                // Cloned before the flag flips so the TaskUpdatedEvent carries the earlier state.
                Task original = CiCloneHelper.cloneCi(target);

                target.setWaitForScheduledStartDate(true);
                changeSet.update(target);
                targetToUpdate = target;
                events.add(new TaskUpdatedEvent(original, target));
            }

            link.getParallelGroup().getLinks().remove(link);
            // Option.apply(null) yields None, so the command gets no target to update when the
            // flag was already set.
            xlrRepository.handle(new LinkDeleteCommand(link, Option.apply(targetToUpdate)));
            // Events are published only after persistence, the link deletion first, then any task
            // update.
            events.forEach(eventBus::publish);
        } catch (NotFoundException e) {
            logger.debug(String.format("Link with id %s not found in repository, skipping delete", linkId));
        }
    }

    /**
     * Matches on the ordered source and target pair via Objects.equals, so A to B and B to A count
     * as different links.
     */
    private boolean uniqueLinkWithinContainer(Task container, Link newLink) {
        Collection<Link> links = ((ParallelGroup) container).getLinks();
        for (Link link : links) {
            if (Objects.equals(newLink.getSource(), link.getSource()) && Objects.equals(newLink.getTarget(), link.getTarget())) {
                return false;
            }
        }
        return true;
    }

}
