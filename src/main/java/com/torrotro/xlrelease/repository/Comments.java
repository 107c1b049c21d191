/*
 * Creates, edits and appends to task comments. CommentsHelper cuts the text to the task's maximum
 * comment size and marks the cut with a prefix and suffix. Manual comments use the manual prefix;
 * appended log output uses the script prefix, is authored by User.LOG_OUTPUT and never notifies.
 * Every create persists through the repository and publishes a CommentCreatedEvent. Edits persist
 * an update command, but only update() publishes an update event.
 */
package com.torrotro.xlrelease.repository;

import com.torrotro.deployit.booter.local.utils.Strings;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlrelease.builder.CommentBuilder;
import com.torrotro.xlrelease.domain.Comment;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.events.CommentCreatedEvent;
import com.torrotro.xlrelease.domain.events.CommentUpdatedEvent;
import com.torrotro.xlrelease.events.XLReleaseEventBus;
import com.torrotro.xlrelease.service.CiIdService;
import com.torrotro.xlrelease.user.User;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class Comments {

    /**
     * The %n in each format string becomes the platform line separator; the script variant points
     * readers to the full log attachment.
     */
    public static final String COMMENT_PREFIX_SCRIPT = String.format("This comment was too long and has been cut off at the end. See the `script_output.log` attachment for the full log.%n%n---%n%n");
    public static final String COMMENT_PREFIX_MANUAL = String.format("This comment was too long and has been cut off at the end.%n%n---%n%n");
    public static final String COMMENT_SUFFIX = String.format("%n%n---%n%n[...truncated...]");

    private static final Logger logger = LoggerFactory.getLogger(Comments.class);

    private CiIdService ciIdService;
    private XlrRepository xlrRepository;
    private Tasks tasks;
    private XLReleaseEventBus eventBus;

    @Autowired
    public Comments(XlrRepository xlrRepository, CiIdService ciIdService, Tasks tasks, XLReleaseEventBus eventBus) {
        this.xlrRepository = xlrRepository;
        this.ciIdService = ciIdService;
        this.tasks = tasks;
        this.eventBus = eventBus;
    }

    public Comment create(String taskId, String text, User author, boolean notify) {
        Task task = tasks.findById(taskId);
        return create(task, text, author, notify);
    }

    public Comment create(Task task, String text, User author, boolean notify) {
        return createComment(task, text, author, notify, COMMENT_PREFIX_MANUAL, COMMENT_SUFFIX);
    }

    /**
     * A clone taken before any change serves as the before-state for the task, the update command
     * and the event. The task id is the parent of the comment id.
     */
    public Comment update(String commentId, String text) {
        Comment comment = xlrRepository.handle(new CommentGetCommand(commentId));
        Comment original = CiCloneHelper.cloneCi(comment);
        String taskId = Ids.getParentId(commentId);
        Task task = tasks.findById(taskId);
        int maxCommentSize = task.getMaxCommentSize();

        // Unchanged text skips all writes and the event; the stored comment is returned as it is.
        if (!text.equals(comment.getText())) {
            CommentsHelper.updateCommentText(comment, text, maxCommentSize, COMMENT_PREFIX_MANUAL, COMMENT_SUFFIX);
            task.updateComment(original, comment);

            xlrRepository.handle(new CommentUpdateCommand(task, original, comment));
            eventBus.publish(new CommentUpdatedEvent(task, original, comment));
        }
        return comment;
    }

    /**
     * Returns the id of the comment that now holds the text: a new comment when commentId is
     * blank, otherwise the given id. Any exception is logged and swallowed, and the given id is
     * returned unchanged.
     */
    public String appendComment(String taskId, String commentId, String commentText) {
        String updatedCommentId = commentId;
        try {
            Task task = tasks.findById(taskId);
            int maxCommentSize = task.getMaxCommentSize();
            if (Strings.isBlank(updatedCommentId)) {
                Comment comment = createComment(task, commentText, User.LOG_OUTPUT, false, COMMENT_PREFIX_SCRIPT, COMMENT_SUFFIX);
                updatedCommentId = comment.getId();
            } else {
                // Appending to an existing comment persists the update without publishing an
                // event.
                Comment comment = xlrRepository.handle(new CommentGetCommand(updatedCommentId));
                Comment original = CiCloneHelper.cloneCi(comment);
                CommentsHelper.appendCommentText(comment, commentText, maxCommentSize, COMMENT_PREFIX_SCRIPT, COMMENT_SUFFIX);
                xlrRepository.handle(new CommentUpdateCommand(task, original, comment));
            }

        } catch (Exception exception) {
            logger.warn("Unable to update XL Release task: '{}'", taskId, exception);
        }

        return updatedCommentId;
    }

    private Comment createComment(Task task, String commentText, User author, boolean notify, String prefix, String suffix) {
        // The same size limit is used for the builder and for truncation. The comment is added to
        // the task's list before the create command, so the in-memory task already holds it.
        int maxCommentSize = task.getMaxCommentSize();
        Comment comment = CommentBuilder.newComment()
                .withId(ciIdService.getUniqueId(Type.valueOf(Comment.class), task.getId()))
                .withLimit(task.getMaxCommentSize())
                .withAuthor(author.getName())
                .withDate(new Date())
                .build();

        CommentsHelper.appendCommentText(comment, commentText, maxCommentSize, prefix, suffix);
        task.getComments().add(comment);
        logger.debug("Creating comment: {}", comment);
        xlrRepository.handle(new CommentCreateCommand(task, comment, author, notify));
        eventBus.publish(new CommentCreatedEvent(task, comment, author.getName(), notify));
        return comment;
    }
}
