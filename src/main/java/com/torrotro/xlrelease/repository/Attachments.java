/*
 * Stores, finds and removes attachments on releases and tasks through repository commands, and
 * publishes a created or deleted event after each change. Adding an attachment first records it on
 * the in-memory release, and on the task if one is given. It then assigns an id scoped to the
 * release and persists it with a create command. Deleting checks which tasks reference the
 * attachment: a release-level delete is refused while any task uses it, and a task-level delete
 * removes the release copy only when that task was its last user. Lookups can fall back to the
 * archive.
 */
package com.torrotro.xlrelease.repository;

import com.codahale.metrics.annotation.Timed;
import com.google.common.base.Preconditions;
import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.io.StreamWrappingOverthereFile;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.xlrelease.domain.Attachment;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.events.AttachmentCreatedEvent;
import com.torrotro.xlrelease.domain.events.AttachmentDeletedEvent;
import com.torrotro.xlrelease.events.XLReleaseEventBus;
import com.torrotro.xlrelease.service.ArchivingService;
import com.torrotro.xlrelease.service.CiIdService;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

import scala.Option;

@Repository
public class Attachments {

    private static final Logger logger = LoggerFactory.getLogger(Attachments.class);

    private XlrRepository xlrRepository;
    private ArchivingService archivingService;
    private CiIdService ciIdService;
    private XLReleaseEventBus eventBus;

    @Autowired
    public Attachments(XlrRepository xlrRepository, ArchivingService archivingService, CiIdService ciIdService, XLReleaseEventBus eventBus) {
        this.xlrRepository = xlrRepository;
        this.archivingService = archivingService;
        this.ciIdService = ciIdService;
        this.eventBus = eventBus;
    }

    @Timed
    public Attachment findById(String attachmentId) {
        return xlrRepository.handle(new AttachmentGetCommand(attachmentId));
    }

    /**
     * The archive is consulted only after the live lookup throws NotFoundException. If the archive
     * lacks it too, a new NotFoundException is thrown with the first one as cause.
     */
    @Timed
    public Attachment findByIdIncludingArchived(String attachmentId) {
        try {
            return findById(attachmentId);
        } catch (NotFoundException e) {
            if (archivingService.attachmentExists(attachmentId)) {
                return archivingService.getAttachment(attachmentId);
            } else {
                throw new NotFoundException(String.format("Attachment [%s] does not exist in the repository or archive", attachmentId), e);
            }
        }
    }

    @Timed
    public Attachment attach(String ciId, String filename, String contentType, InputStream stream) {
        // ciId may be a release id or a task id. The release id is always derived from it, and
        // only a non-release id is resolved to a task in that release.
        Release release = findReleaseById(Ids.releaseIdFrom(ciId));
        Task task = null;
        if (!Ids.isReleaseId(ciId)) {
            task = release.getTask(ciId);
        }
        return attach(release, task, filename, contentType, stream);
    }

    @Timed
    public Attachment attach(Release release, @Nullable Task task, String filename, String contentType, InputStream bytes) {
        // The attachment always goes into the release's list. With a task it is also added to the
        // task, and the event names the task id as container instead of the release id.
        Attachment attachment = attachToRelease(release, filename, contentType, bytes);

        String attachmentContainerId = release.getId();
        if (task != null) {
            task.getAttachments().add(attachment);
            attachmentContainerId = task.getId();
        }
        attachment.setRelease(release);
        attachment.setExportFilename(attachment.buildExportFileName());

        // Option.apply turns a null task into None for the create command.
        Attachment savedAttachment = xlrRepository.handle(new AttachmentCreateCommand(release, Option.apply(task), attachment));
        eventBus.publish(new AttachmentCreatedEvent(attachmentContainerId, savedAttachment));
        return savedAttachment;
    }

    private Attachment attachToRelease(Release release, String filename, String contentType, InputStream bytes) {
        // The stream is only wrapped here: the attachment's file reads it through an
        // AttachmentSizeLimiter. The new id is generated under the release id.
        AttachmentSizeLimiter limiter = new AttachmentSizeLimiter(bytes);
        StreamWrappingOverthereFile file = new StreamWrappingOverthereFile(filename, limiter);
        Attachment attachment = new Attachment(file, contentType);
        String attachmentId = ciIdService.getUniqueId(Type.valueOf(Attachment.class), release.getId());
        attachment.setId(attachmentId);
        release.getAttachments().add(attachment);

        return attachment;
    }

    @Timed
    public void deleteAttachment(String releaseId, String attachmentId) {
        Release release = findReleaseById(releaseId);

        Set<Task> tasksUsingAttachment = release.getTasksUsingAttachment(attachmentId);
        // Throws IllegalStateException, listing the tasks, before anything is changed while any
        // task still uses the attachment.
        Preconditions.checkState(tasksUsingAttachment.isEmpty(), String.format("Attachment '%s' is used by tasks : %s", attachmentId, tasksUsingAttachment.toString()));

        logger.info("Deleting attachment reference '{}' from release '{}'", attachmentId, releaseId);
        release.deleteAttachment(attachmentId);

        // The stored attachment is loaded after the in-memory release is changed; findById throws
        // NotFoundException if it is absent. The delete command is given only the release and the
        // flag true.
        Attachment attachment = findById(attachmentId);
        xlrRepository.handle(new AttachmentDeleteCommand(Collections.singletonList(release), attachment, true));
        eventBus.publish(new AttachmentDeletedEvent(releaseId, attachment));
    }

    @Timed
    public void deleteAttachmentFromTask(String releaseId, String taskId, String attachmentId) {
        Release release = findReleaseById(releaseId);

        Task task = release.getTask(taskId);

        // An in-progress task's attachments cannot be removed; this fails before any lookup of the
        // attachment.
        Preconditions.checkState(!task.isInProgress(), "Can't delete an attachment from a running task.");

        Set<Task> tasksUsingAttachment = release.getTasksUsingAttachment(attachmentId);
        // The attachment must be used by this very task, not just exist on the release.
        Preconditions.checkState(tasksUsingAttachment.contains(task), String.format("Attachment '%s' found on release, but not found on task '%s'", attachmentId, taskId));

        // The Attachment object is taken from the task's own list, so the delete command gets the
        // instance the task holds.
        Attachment attachment = task.getAttachments().stream()
                .filter(at -> attachmentId.equals(at.getId()))
                .findFirst()
                .orElseThrow(() -> new NotFoundException("Attachment [%s] not found", attachmentId));

        // If this task is the only user, the attachment leaves both release and task, and the
        // command flag is true. Otherwise only the task reference goes and the flag is false.
        // Example: used by tasks A and B, deleting from A keeps the release copy for B.
        if (tasksUsingAttachment.size() == 1) {
            logger.info("Deleting attachment reference '{}' from release '{}'", attachmentId, releaseId);
            release.deleteAttachment(attachmentId);
            task.deleteAttachment(attachmentId);
            xlrRepository.handle(new AttachmentDeleteCommand(Arrays.<ConfigurationItem>asList(release, task), attachment, true));
        } else {
            logger.info("Deleting attachment reference '{}' from task '{}'", attachmentId, taskId);
            task.deleteAttachment(attachmentId);
            xlrRepository.handle(new AttachmentDeleteCommand(Collections.singletonList(task), attachment, false));
        }

        // The event names the task, not the release, as the container.
        eventBus.publish(new AttachmentDeletedEvent(taskId, attachment));
    }

    private Release findReleaseById(String releaseId) {
        return xlrRepository.handle(new ReleaseGetCommand(releaseId, Integer.MAX_VALUE, false, null));
    }

}
