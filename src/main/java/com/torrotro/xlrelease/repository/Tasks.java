/*
 * Loads, creates, updates, reassigns, copies, moves and deletes the tasks of a release. Most
 * changes follow one order: check status rules with checkArgument, clone the task to keep its old
 * state, change the in-memory release tree, persist through a command passed to
 * xlrRepository.handle, then publish an event. Updates go to a TaskUpdater chosen by the task's
 * exact class, falling back to the one registered for Task.class. Reads through findById decorate
 * the owning release with effective teams and global variables, and getTaskWithoutDecoration skips
 * that decoration.
 */
package com.torrotro.xlrelease.repository;

import com.codahale.metrics.annotation.Timed;
import com.google.common.base.Objects;
import com.google.common.collect.Lists;
import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.xlrelease.api.internal.InternalMetadataDecoratorService;
import com.torrotro.xlrelease.domain.Changes;
import com.torrotro.xlrelease.domain.Configuration;
import com.torrotro.xlrelease.domain.CreateReleaseTask;
import com.torrotro.xlrelease.domain.CustomScriptTask;
import com.torrotro.xlrelease.domain.Link;
import com.torrotro.xlrelease.domain.ParallelGroup;
import com.torrotro.xlrelease.domain.Phase;
import com.torrotro.xlrelease.domain.PlanItem;
import com.torrotro.xlrelease.domain.PythonScript;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.SequentialGroup;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.TaskContainer;
import com.torrotro.xlrelease.domain.TaskGroup;
import com.torrotro.xlrelease.domain.events.TaskCopiedEvent;
import com.torrotro.xlrelease.domain.events.TaskCreatedEvent;
import com.torrotro.xlrelease.domain.events.TaskCreatedOrTypeChangedEvent;
import com.torrotro.xlrelease.domain.events.TaskDeletedEvent;
import com.torrotro.xlrelease.domain.events.TaskDueSoonEvent;
import com.torrotro.xlrelease.domain.events.TaskMovedEvent;
import com.torrotro.xlrelease.domain.events.TaskOverdueEvent;
import com.torrotro.xlrelease.domain.events.TaskUpdatedEvent;
import com.torrotro.xlrelease.domain.status.TaskStatus;
import com.torrotro.xlrelease.domain.tasks.TaskUpdater;
import com.torrotro.xlrelease.domain.variables.Variable;
import com.torrotro.xlrelease.events.XLReleaseEventBus;
import com.torrotro.xlrelease.service.ArchivingService;
import com.torrotro.xlrelease.service.CiIdService;
import com.torrotro.xlrelease.service.TaskAccessService;
import com.torrotro.xlrelease.variable.VariableHelper;
import com.torrotro.xlrelease.variable.VariablePersistenceHelper;
import com.torrotro.xlrelease.views.MovementIndexes;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

import static com.google.common.base.Preconditions.checkArgument;
import static com.torrotro.deployit.plugin.api.reflect.Type.valueOf;
import static com.torrotro.xlrelease.api.internal.ReleaseGlobalVariablesDecorator.GLOBAL_VARIABLES;
import static com.torrotro.xlrelease.repository.CiHelper.rewriteWithNewId;
import static java.util.stream.Collectors.toList;

@Repository
public class Tasks {
    private TaskAccessService taskAccessService;
    private XlrRepository xlrRepository;
    private CiIdService ciIdService;
    private Configurations configurations;
    private ArchivingService archivingService;
    private Teams teams;
    /**
     * Keyed by exact task class and filled only by setTaskUpdaters, with at most one updater per
     * key.
     */
    private Map<Class<? extends Task>, TaskUpdater> taskUpdatersPerType = new HashMap<>();
    private InternalMetadataDecoratorService decoratorService;
    private XLReleaseEventBus eventBus;
    private Phases phases;

    @Autowired
    public Tasks(TaskAccessService taskAccessService, XlrRepository xlrRepository, CiIdService ciIdService, Configurations configurations, ArchivingService archivingService,
                 Teams teams, InternalMetadataDecoratorService decoratorService, XLReleaseEventBus eventBus, Phases phases) {
        this.taskAccessService = taskAccessService;
        this.xlrRepository = xlrRepository;
        this.ciIdService = ciIdService;
        this.configurations = configurations;
        this.archivingService = archivingService;
        this.teams = teams;
        this.decoratorService = decoratorService;
        this.eventBus = eventBus;
        this.phases = phases;
    }

    /**
     * Spring calls this after construction with every TaskUpdater bean. Each one is keyed by
     * getTaskClass(). A second updater for a class already seen throws IllegalStateException, so
     * the map never holds two updaters for one type.
     */
    @Autowired
    public void setTaskUpdaters(List<? extends TaskUpdater> taskUpdaters) {
        taskUpdaters.forEach(updater -> {
            Class<? extends Task> taskType = updater.getTaskClass();
            if (taskUpdatersPerType.containsKey(taskType)) {
                throw new IllegalStateException(String.format("Two updaters are registered for the same task type %s: %s and %s", taskType, taskUpdatersPerType.get(taskType), updater));
            }
            taskUpdatersPerType.put(taskType, updater);
        });
    }

    /**
     * Returns the task exactly as the command loads it, with no team or global-variable decoration
     * on its release.
     */
    @Timed
    public Task getTaskWithoutDecoration(String taskId) {
        return xlrRepository.handle(new TaskGetCommand<>(taskId));
    }

    /**
     * T is inferred at the call site, so a wrong target type fails with a ClassCastException
     * there. The task's release is decorated with effective teams first and then with global
     * variables.
     */
    @Timed
    public <T extends Task> T findById(String taskId) {
        T task = xlrRepository.handle(new TaskGetCommand<>(taskId));
        teams.decorateWithEffectiveTeams(task.getRelease());
        decoratorService.decorate(task.getRelease(), Collections.singletonList(GLOBAL_VARIABLES()));

        return task;
    }

    /**
     * Each id goes through the single-id findById, so each task's release is decorated separately
     * and the result keeps the order of taskIds.
     */
    @Timed
    public List<Task> findById(List<String> taskIds) {
        return taskIds.stream().map(this::<Task>findById).collect(toList());
    }

    @Timed
    public List<Task> findByIdIncludingArchived(List<String> taskIds) {
        return taskIds.stream().map(this::findByIdIncludingArchived).collect(toList());
    }

    /**
     * The result comes straight from the polling-status command, without the decoration findById
     * applies.
     */
    @Timed
    public List<Task> findTasksForPolling(List<String> taskIds) {
        return xlrRepository.handle(new TaskGetPollingStatusesCommand(taskIds));
    }

    /**
     * Looks in the live repository first and then in the archive. An archived task gets global
     * variables but not effective teams. A task found in neither place throws NotFoundException.
     */
    @Timed
    public Task findByIdIncludingArchived(String taskId) {
        if (exists(taskId)) {
            return findById(taskId);
        }
        if (archivingService.exists(taskId)) {
            Task task = archivingService.getTask(taskId);
            decoratorService.decorate(task.getRelease(), Collections.singletonList(GLOBAL_VARIABLES()));
            return task;
        }
        throw new NotFoundException(String.format("Task [%s] does not exist in the repository or archive", taskId));
    }

    /**
     * The new id is allocated under the given parent id, which is the container id for tasks.
     */
    @Timed
    public String getUniqueId(String parent) {
        return ciIdService.getUniqueId(Type.valueOf(Task.class), parent);
    }

    /**
     * Returns the persisted task, with the update applied. The clone is taken before the updater
     * mutates task, so the command and event can compare old and new state.
     */
    @Timed
    public Task updateTaskWith(Task task, Task updated) {
        // Both checks throw IllegalArgumentException before the task or the repository is touched.
        checkTaskIsUpdatable(task);
        // Objects.equal treats two null dates as equal. An in-progress task that keeps its date
        // passes, but one whose date changes is rejected.
        checkArgument(isScheduledStartDateUpdatable(task, updated), "Can't update scheduled start date of task '%s' that is neither planned or pending", task.getTitle());

        // If neither the exact class nor Task.class has an updater, this returns null and the next
        // check rejects the update.
        TaskUpdater taskUpdater = getTaskUpdater(task.getClass());
        checkArgument(null != taskUpdater, "Cannot update task because there is no updater defined for task type '%s'", task.getType().toString());

        // The clone must come before the updater runs, because the updater changes task in place.
        Task original = CiCloneHelper.cloneCi(task);

        Changes changes = taskUpdater.update(task, updated);
        List<ConfigurationItem> createdOrUpdatedChildCis = Lists.newArrayList(changes.getUpdatedItems());
        // The updater's changed items can include the task itself. It is removed here so the list
        // holds only child items, while the task travels in the command as the original/task pair.
        createdOrUpdatedChildCis.remove(task);
        List<String> deletedChildCis = Lists.newArrayList(changes.getRemovedIds());
        // Builds variables for any new variable references that the update put into the task.
        List<Variable> newVariables = VariablePersistenceHelper.scanAndBuildNewVariables(task.getRelease(), task, ciIdService);
        Release release = task.getRelease();
        // The release flag status is refreshed in memory so that the command persists it together
        // with the task.
        release.updateRealFlagStatus();
        xlrRepository.handle(new TaskUpdateCommand(original, task, createdOrUpdatedChildCis, deletedChildCis, release, newVariables));
        eventBus.publish(new TaskUpdatedEvent(original, task));

        return task;
    }

    /**
     * Lookup is by exact class only. A subclass with no updater of its own gets the Task.class
     * updater, not its parent class's updater.
     */
    private TaskUpdater getTaskUpdater(Class<? extends Task> taskType) {
        TaskUpdater updater = taskUpdatersPerType.get(taskType);
        return updater != null ? updater : taskUpdatersPerType.get(Task.class);
    }

    @Timed
    public void reassignToOwner(Task task, String newOwner) {
        checkTaskIsUpdatable(task);

        Task original = CiCloneHelper.cloneCi(task);
        task.setOwner(newOwner);
        // Clearing both notification flags lets overdue and due-soon notifications fire again
        // after the owner changes.
        task.setOverdueNotified(false);
        task.setDueSoonNotified(false);

        // Scans for new variables only when the owner value itself contains a variable reference.
        // Otherwise nothing new is persisted.
        List<Variable> newVariables = VariableHelper.containsVariables(newOwner) ?
                VariablePersistenceHelper.scanAndBuildNewVariables(task.getRelease(), task, ciIdService) : Collections.emptyList();
        xlrRepository.handle(new TaskPropertyUpdateCommand(original, task, newVariables));
        eventBus.publish(new TaskUpdatedEvent(original, task));
    }

    /**
     * Same clone, persist and publish order as reassignToOwner, but no notification flags are
     * reset and no variables are scanned.
     */
    @Timed
    public void reassignToTeam(Task task, String newTeam) {
        checkTaskIsUpdatable(task);

        Task original = CiCloneHelper.cloneCi(task);
        task.setTeam(newTeam);
        xlrRepository.handle(new TaskPropertyUpdateCommand(original, task, Collections.emptyList()));
        eventBus.publish(new TaskUpdatedEvent(original, task));
    }

    private void checkTaskIsUpdatable(Task task) {
        checkArgument(task.isUpdatable(), "Can't update task '%s' because it is in state %s", task.getTitle(), task.getStatus());
    }

    /**
     * True when the task is still planned or pending, or when the scheduled start date is
     * unchanged.
     */
    private boolean isScheduledStartDateUpdatable(Task original, Task updated) {
        return original.isPlanned() || original.isPending() || Objects.equal(original.getScheduledStartDate(), updated.getScheduledStartDate());
    }

    @Timed
    public Task create(String containerId, Task task) {
        // A null position makes addToContainerAtPosition append the task at the end of the
        // container.
        return create(containerId, task, null);
    }

    @Timed
    public Task create(String containerId, Task task, Integer position) {
        // containerId must be a phase id or the id of a task group. findContainerById throws for
        // any other task.
        TaskContainer container = findContainerById(containerId);
        return create(container, null, task, position, TaskCreatedEvent::new);
    }

    /**
     * Runs the access and container checks, inserts the task, assigns an id and then persists. A
     * non-null generatedTaskId means the caller has already written that id into the task, as the
     * copy path does, so no new id is allocated. The id comes after insertion because it is built
     * from the container the task was just added to.
     */
    public Task create(TaskContainer taskContainer, @Nullable String generatedTaskId, Task task, Integer position, Function<Task, TaskCreatedOrTypeChangedEvent> eventBuilder) {
        taskAccessService.checkIfAuthenticatedUserCanUseTask(task);
        checkContainerConditionsForAdding(taskContainer, position);

        addToContainerAtPosition(taskContainer, task, position);

        if (generatedTaskId == null) {
            String id = getUniqueId(task.getContainer().getId());
            task.setId(id);
        }

        return this.createTask(task, eventBuilder);
    }

    /**
     * Only phases check the position. It may lie in 0..size, and the task now at that index must
     * be planned or done in advance. In a phase of 3 tasks, position 3 appends with no neighbour
     * check, while position 1 checks the task at index 1. Parallel groups accept only planned,
     * pending or waiting-for-input status. Containers of any other type are not checked.
     */
    private void checkContainerConditionsForAdding(TaskContainer container, Integer position) {
        String message = "Can't add a task to the %s '%s' because it is in state %s.";
        if (container instanceof Phase) {
            Phase phase = (Phase) container;
            checkArgument(phase.isUpdatable(), message, "phase", phase.getTitle(), phase.getStatus());

            if (position != null) {
                checkArgument(position >= 0 && position <= phase.getTasks().size(), "Task index out of bounds");
                if (position < phase.getTasks().size()) {
                    Task taskAfterPosition = phase.getTasks().get(position);
                    checkArgument(taskAfterPosition.isPlanned() || taskAfterPosition.isDoneInAdvance(), "Can't add a task before a task that is active or done");
                }
            }
        } else if (container instanceof SequentialGroup) {
            SequentialGroup group = (SequentialGroup) container;
            checkArgument(group.isUpdatable(), message, "sequential group", group.getTitle(), group.getStatus());
        } else if (container instanceof ParallelGroup) {
            ParallelGroup group = (ParallelGroup) container;
            checkArgument(
                    group.getStatus().isOneOf(TaskStatus.PLANNED, TaskStatus.PENDING, TaskStatus.WAITING_FOR_INPUT),
                    message,
                    "parallel group", group.getTitle(), group.getStatus()
            );
        }
    }

    /**
     * The status is forced to PLANNED whatever the incoming task held. This must run after the id
     * is set, because the script id and the template variable ids are derived from the task id.
     */
    private Task createTask(Task task, Function<Task, TaskCreatedOrTypeChangedEvent> eventBuilder) {
        task.checkDatesValidity();
        task.setStatus(TaskStatus.PLANNED);

        if (task instanceof CustomScriptTask) {
            PythonScript pythonScript = ((CustomScriptTask) task).getPythonScript();
            checkArgument(pythonScript != null, "Missing pythonScript definition");
            // The script id is the task id followed by "/PythonScript", and the script also gets a
            // back reference to its task.
            pythonScript.setId(task.getId() + "/" + "PythonScript");
            pythonScript.setCustomScriptTask(((CustomScriptTask) task));
            populateCIReference(pythonScript);
        } else if (task instanceof CreateReleaseTask) {
            List<Variable> variables = ((CreateReleaseTask) task).getTemplateVariables();
            // Template variables get ids under the task id before the new-variable scan below.
            VariablePersistenceHelper.fixUpVariableIds(task.getId(), variables, ciIdService);
        }

        List<Variable> newVariables = VariablePersistenceHelper.scanAndBuildNewVariables(task.getRelease(), task, ciIdService);

        Task createdTask = xlrRepository.handle(new TaskCreateCommand(task, newVariables));

        // The event is built from the task the create command returns, not from the input object.
        eventBus.publish(eventBuilder.apply(createdTask));

        return createdTask;
    }

    /**
     * For each required CI-typed input property that is still null and whose referenced type is a
     * Configuration subtype, this sets the first configuration returned by a search on that type
     * with a null title. If the search returns nothing, the property stays null.
     */
    private void populateCIReference(PythonScript pythonScript) {
        for (PropertyDescriptor propertyDescriptor : pythonScript.getInputProperties()) {
            if (propertyDescriptor.getKind() == PropertyKind.CI && propertyDescriptor.isRequired()) {
                if (propertyDescriptor.get(pythonScript)==null) {
                    Type referencedType = propertyDescriptor.getReferencedType();
                    if (referencedType.isSubTypeOf(valueOf(Configuration.class))) {
                        List<Configuration> configurationItems = configurations.searchByTypeAndTitle(referencedType, null, 1l);
                        if (configurationItems.size() > 0)
                            propertyDescriptor.set(pythonScript, configurationItems.get(0));
                    }
                }
            }
        }
    }

    @Timed
    public void delete(String taskId) {
        // Loads through findById, so the release is decorated, and a task that does not exist
        // fails there.
        Task task = findById(taskId);
        checkArgument(task.isPlanned(), "Only planned tasks can be deleted. Task '%s' is %s.", task.getTitle(), task.getStatus());

        List<Link> linksToDelete;
        // Links are read from the parallel group before the task is removed from the release, so
        // the delete command can remove them together with the task.
        if (task.getContainer() instanceof ParallelGroup) {
            linksToDelete = ((ParallelGroup) task.getContainer()).getLinksOf(task);
        } else {
            linksToDelete = Collections.emptyList();
        }

        // The in-memory release is changed first, and the command then persists both the deletion
        // and the refreshed flag status.
        Release release = task.getRelease();
        release.deleteTask(task);
        release.updateRealFlagStatus();

        xlrRepository.handle(new TaskDeleteCommand(task, linksToDelete, release));
        eventBus.publish(new TaskDeletedEvent(task));
    }

    /**
     * The event is published before the flag is persisted. The overdueNotified flag records that
     * the notification went out, and reassignToOwner resets it.
     */
    @Timed
    public void notifyOverdueTask(Task task) {
        eventBus.publish(new TaskOverdueEvent(task));
        Task original = CiCloneHelper.cloneCi(task);
        task.setOverdueNotified(true);
        xlrRepository.handle(new TaskPropertyUpdateCommand(original, task, Collections.emptyList()));
    }

    /**
     * Same order as notifyOverdueTask, but it sets dueSoonNotified.
     */
    @Timed
    public void notifyTaskDueSoon(Task task) {
        eventBus.publish(new TaskDueSoonEvent(task));
        Task original = CiCloneHelper.cloneCi(task);
        task.setDueSoonNotified(true);
        xlrRepository.handle(new TaskPropertyUpdateCommand(original, task, Collections.emptyList()));
    }

    @Timed
    public boolean exists(String taskId) {
        // The command result is cast to Boolean and unboxed, so a null result would throw
        // NullPointerException.
        return (Boolean) xlrRepository.handle(new TaskExistsCommand(taskId));
    }

    @Timed
    public boolean existsInArchive(String taskId) {
        return archivingService.exists(taskId);
    }

    /**
     * Checks the ids and the upper bound of the position here. A container with 2 tasks accepts
     * positions up to 2, and the lower bound is checked in the private overload.
     */
    @Timed
    public Task copyTask(String taskToCopyId, String targetContainerId, int targetPosition) {
        checkArgument(StringUtils.isNotEmpty(taskToCopyId), "Id of task to copy must be provided");
        checkArgument(StringUtils.isNotEmpty(targetContainerId), "Target container id must be provided");
        Task taskToCopy = findById(taskToCopyId);
        TaskContainer taskContainer = findContainerById(targetContainerId);
        checkArgument(targetPosition <= taskContainer.getTasks().size(), "Target position must be between 0 and %s.", taskContainer.getTasks().size());
        return copyTask(taskToCopy, taskContainer, targetPosition);
    }

    /**
     * Copying into an in-progress parallel group is refused. The source must be updatable or done
     * in advance. The clone gets a " (copy)" title suffix, is reset to planned and receives a
     * freshly allocated id before create persists it. Because that id is passed to create, create
     * allocates no second id and publishes TaskCopiedEvent.
     */
    private Task copyTask(Task taskToCopy, TaskContainer taskContainer, int targetPosition) {
        boolean isInProgressParallelGroup = taskContainer instanceof ParallelGroup && ((ParallelGroup) taskContainer).isInProgress();
        boolean isUpdatableOrDoneInAdvance = taskToCopy.isUpdatable() || taskToCopy.isDoneInAdvance();

        checkArgument(!isInProgressParallelGroup, "Can't copy task within 'in progress' parallel group.");
        checkArgument(isUpdatableOrDoneInAdvance, "Can't copy task '%s' because it is %s.", taskToCopy.getTitle(), taskToCopy.getStatus());
        checkArgument(targetPosition >= 0, "Target position must be greater or equal to 0.");

        String newTaskId = getUniqueId(taskContainer.getId());
        Task copiedTaskTemplate = CiCloneHelper.cloneCi(taskToCopy);
        copiedTaskTemplate.setTitle(copiedTaskTemplate.getTitle() + " (copy)");
        copiedTaskTemplate.resetToPlanned();
        rewriteWithNewId(copiedTaskTemplate, newTaskId);

        return create(taskContainer, newTaskId, copiedTaskTemplate, targetPosition, TaskCopiedEvent::new);
    }

    @Timed
    public Task duplicateTask(String originTaskId) {
        Task taskToCopy = findById(originTaskId);
        TaskContainer container = taskToCopy.getContainer();
        // Puts the copy just after the original in the same container: an original at index 2
        // gives a copy at index 3.
        int targetPosition = container.getTasks().indexOf(taskToCopy) + 1;
        return copyTask(taskToCopy, container, targetPosition);
    }

    @Timed
    public Task moveTask(MovementIndexes movementIndexes) {
        // Container ids are compared as strings. Equal ids only reorder the task, and different
        // ids rebuild it under a new id.
        if (isTaskMovedWithinSameContainer(movementIndexes)) {
            return moveTaskWithinContainer(movementIndexes.getOriginContainerId(), movementIndexes.getOriginIndex(), movementIndexes.getTargetIndex());
        }

        return moveTaskBetweenContainers(movementIndexes.getOriginContainerId(), movementIndexes.getOriginIndex(), movementIndexes.getTargetContainerId(), movementIndexes.getTargetIndex());
    }

    /**
     * Reorders within one container and keeps the task's id. The command receives the same task as
     * both old and new, and deletes no links. With tasks [A,B,C], origin 0 and target 2, removing
     * A gives [B,C] and inserting at 2 gives [B,C,A].
     */
    private Task moveTaskWithinContainer(String containerId, Integer originIndex, Integer targetIndex) {
        TaskContainer taskContainer = findContainerById(containerId);
        List<Task> tasks = taskContainer.getTasks();
        Task taskToMove = tasks.get(originIndex);

        // The container is cast to PlanItem to read isUpdatable, so a container that is not a
        // PlanItem throws ClassCastException.
        checkArgument((((PlanItem) taskContainer).isUpdatable() && taskToMove.isMovable()), "Only planned and completed in advance tasks can be moved");

        tasks.remove(taskToMove);
        tasks.add(targetIndex, taskToMove);

        Task savedTask = xlrRepository.handle(new TaskMoveCommand(taskToMove, taskToMove, taskContainer, taskContainer, Collections.emptyList()));

        eventBus.publish(new TaskMovedEvent(savedTask, originIndex, targetIndex, containerId, containerId));

        return savedTask;
    }

    private boolean isTaskMovedWithinSameContainer(MovementIndexes movementIndexes) {
        return movementIndexes.getOriginContainerId().equals(movementIndexes.getTargetContainerId());
    }

    /**
     * Both containers are resolved inside the release of the origin container, because the release
     * id is derived only from originContainerId. The moved task is a clone under a new id in the
     * target container, and the command receives both the old and the new task.
     */
    private Task moveTaskBetweenContainers(String originContainerId, Integer originIndex, String targetContainerId, Integer targetIndex) {
        // Load the whole release tree so both containers can be resolved from it
        Release release = xlrRepository.handle(new ReleaseGetCommand(Ids.releaseIdFrom(originContainerId), Integer.MAX_VALUE, false, null));
        TaskContainer originContainer = getTaskContainer(release, originContainerId);
        TaskContainer targetContainer = getTaskContainer(release, targetContainerId);

        List<Task> originContainerTasks = originContainer.getTasks();
        Task taskToMove = originContainerTasks.get(originIndex);

        checkArgument(taskToMove.isMovable() && ((PlanItem) originContainer).isUpdatable() && ((PlanItem) targetContainer).isUpdatable(), "Only planned and completed in advance tasks can be moved");

        // Get the links involving this task and delete these links
        List<Link> linksToDelete = clearLinks(originContainer, taskToMove);

        String newId = getUniqueId(targetContainer.getId());
        Task movedTask = CiCloneHelper.cloneCi(taskToMove);
        // The id is rewritten before the clone is inserted, so the target container only ever
        // holds the task under its new id.
        rewriteWithNewId(movedTask, newId);

        originContainer.getTasks().remove(taskToMove);
        targetContainer.addTask(movedTask, targetIndex);
        movedTask.setContainer(targetContainer);

        Task savedTask = xlrRepository.handle(new TaskMoveCommand(taskToMove, movedTask, originContainer, targetContainer, linksToDelete));

        // The event reports the indexes and container ids as the caller passed them, together with
        // the saved task.
        eventBus.publish(new TaskMovedEvent(savedTask, originIndex, targetIndex, originContainerId, targetContainerId));

        return savedTask;
    }

    /**
     * A phase id resolves to the phase. Any other id is looked up as a task and cast, which throws
     * ClassCastException if that task is not a container.
     */
    private TaskContainer getTaskContainer(Release release, String containerId) {
        if (Ids.isPhaseId(containerId)) {
            return release.getPhase(containerId);
        } else {
            return (TaskContainer) release.getTask(containerId);
        }
    }

    /**
     * Returns the moved task's links when the origin is a parallel group, and an empty list
     * otherwise. The links are handed to the move command and are not removed here.
     */
    private List<Link> clearLinks(TaskContainer originContainer, Task taskToMove) {
        if (!(originContainer instanceof ParallelGroup)) {
            return Collections.emptyList();
        }
        ParallelGroup parallelGroup = (ParallelGroup) originContainer;
        return parallelGroup.getLinksOf(taskToMove);
    }

    private void addToContainerAtPosition(TaskContainer container, Task task, Integer position) {
        // A null position appends at index size. The back reference to the container is set after
        // insertion.
        container.addTask(task, position != null ? position : container.getTasks().size());
        task.setContainer(container);
    }

    /**
     * Phase ids go to Phases. Other ids are loaded with findById, which decorates their release,
     * and must be a TaskGroup, or IllegalArgumentException is thrown.
     */
    private TaskContainer findContainerById(String containerId) {
        if (Ids.isPhaseId(containerId)) {
            return phases.findById(containerId);
        }

        Task container = findById(containerId);
        if (!(container instanceof TaskGroup)) {
            throw new IllegalArgumentException("Task can only be added to phases or task groups");
        }

        return (TaskGroup) container;
    }
}
