/*
 * Manages the lifecycle of releases and templates: creating them empty, from a template, as a
 * template, by copy or by import, then looking them up in the live repository or the archive,
 * updating their properties and variables, and deleting them. Writes go through
 * xlrRepository.handle with a command object, and reads go through xlrQueries.query or
 * archivingService. Most mutating paths then publish a domain event on the event bus. Read paths
 * decorate the loaded release with global variables, and most also add effective security, before
 * returning it. Update paths clone the loaded release before changing it, so the repository
 * command and the event receive both the previous and the new state.
 */
package com.torrotro.xlrelease.repository;

import com.codahale.metrics.annotation.Timed;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.torrotro.deployit.core.rest.resteasy.WorkDirTemplate;
import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.repository.ItemInUseException;
import com.torrotro.deployit.repository.WorkDir;
import com.torrotro.deployit.repository.WorkDirContext;
import com.torrotro.deployit.security.Permissions;
import com.torrotro.xlrelease.api.internal.EffectiveSecurityDecorator;
import com.torrotro.xlrelease.api.internal.InternalMetadataDecoratorService;
import com.torrotro.xlrelease.api.internal.ReleaseGlobalVariablesDecorator;
import com.torrotro.xlrelease.domain.Attachment;
import com.torrotro.xlrelease.domain.Changes;
import com.torrotro.xlrelease.domain.CustomScriptTask;
import com.torrotro.xlrelease.domain.PlanItem;
import com.torrotro.xlrelease.domain.PythonScript;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.ReleaseTrigger;
import com.torrotro.xlrelease.domain.Team;
import com.torrotro.xlrelease.domain.events.CreatedFromTemplate;
import com.torrotro.xlrelease.domain.events.CreatedWithoutTemplate;
import com.torrotro.xlrelease.domain.events.Imported;
import com.torrotro.xlrelease.domain.events.PermissionsUpdatedEvent;
import com.torrotro.xlrelease.domain.events.ReleaseCreatedEvent;
import com.torrotro.xlrelease.domain.events.ReleaseDeletedEvent;
import com.torrotro.xlrelease.domain.events.ReleaseDuplicatedEvent;
import com.torrotro.xlrelease.domain.events.ReleaseOverdueEvent;
import com.torrotro.xlrelease.domain.events.ReleaseUpdatedEvent;
import com.torrotro.xlrelease.domain.events.TeamUpdatedEvent;
import com.torrotro.xlrelease.domain.status.FlagStatus;
import com.torrotro.xlrelease.domain.status.ReleaseStatus;
import com.torrotro.xlrelease.domain.variables.PasswordStringVariable;
import com.torrotro.xlrelease.domain.variables.Variable;
import com.torrotro.xlrelease.events.XLReleaseEventBus;
import com.torrotro.xlrelease.service.ArchivingService;
import com.torrotro.xlrelease.service.CiIdService;
import com.torrotro.xlrelease.service.DependencyArchivingStrategy;
import com.torrotro.xlrelease.service.ReleaseSearchService;
import com.torrotro.xlrelease.utils.Collectors;
import com.torrotro.xlrelease.variable.VariablePersistenceHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Spring repository bean whose collaborators all arrive through the constructor and are kept for
 * the life of the bean.
 */
@Repository
public class Releases {

    private static final Logger logger = LoggerFactory.getLogger(Releases.class);
    private XlrRepository xlrRepository;
    private XlrQueries xlrQueries;
    private CiIdService ciIdService;
    private ArchivingService archivingService;
    private Teams teams;
    private Variables variables;
    private InternalMetadataDecoratorService decoratorService;
    private XLReleaseEventBus eventBus;
    private ReleaseSearchService releaseSearchService;
    private DependencyArchivingStrategy dependencyArchivingStrategy;

    @Autowired
    public Releases(XlrRepository xlrRepository,
                    XlrQueries xlrQueries,
                    CiIdService ciIdService,
                    ArchivingService archivingService,
                    Teams teams,
                    Variables variables,
                    InternalMetadataDecoratorService decoratorService,
                    XLReleaseEventBus eventBus,
                    ReleaseSearchService releaseSearchService,
                    DependencyArchivingStrategy dependencyArchivingStrategy) {
        this.xlrRepository = xlrRepository;
        this.xlrQueries = xlrQueries;
        this.ciIdService = ciIdService;
        this.archivingService = archivingService;
        this.teams = teams;
        this.variables = variables;
        this.decoratorService = decoratorService;
        this.eventBus = eventBus;
        this.releaseSearchService = releaseSearchService;
        this.dependencyArchivingStrategy = dependencyArchivingStrategy;
    }

    @Timed
    public boolean exists(String id) {
        return (Boolean) xlrQueries.query(new ReleaseExistsQuery(id));
    }

    @Timed
    public Release createWithoutTemplate(Release release) {
        String releaseId = ciIdService.getGloballyUniqueId(release.getType(), Ids.ROOT_FOLDER_ID);
        release.setId(releaseId);
        release.setStatus(ReleaseStatus.PLANNED);
        initReleaseCalendar(release);
        logger.info("Creating empty release " + releaseId);
        VariablePersistenceHelper.scanAndBuildNewVariables(release, release, ciIdService);
        return xlrRepository.handle(new ReleaseCreateCommand(release, new CreatedWithoutTemplate()));
    }

    @Timed
    public Release createFromTemplate(String templateId, Release releaseMetadata, boolean createdFromTrigger) {
        // Sets up the work directory context before cleanOnFinally supplies the workDir into which
        // the template is loaded.
        WorkDirContext.initWorkdir("artifact");
        return (Release) WorkDirTemplate.cleanOnFinally(workDir -> {
            // Loads the template at full depth (Integer.MAX_VALUE) without the cache, so the new
            // release is built from every nested item of the stored template.
            Release release = xlrRepository.handle(new ReleaseGetCommand(templateId, Integer.MAX_VALUE, false, workDir));
            teams.decorateWithStoredTeams(release);
            resolveAttachmentFiles(release);
            // Captured before setReleaseProperties replaces the scheduled start date with the one
            // from releaseMetadata; reading it afterwards would make the shift below always zero.
            Date templateReferenceDate = release.getScheduledStartDate();

            setReleaseProperties(release, releaseMetadata, templateId, createdFromTrigger);
            // Runs after the metadata variables are applied, so a required variable shown on
            // release start that the caller left empty fails with IllegalArgumentException before
            // a new id is generated or anything is stored.
            checkRequiredOnReleaseStartVariables(release);
            String releaseId = rewriteWithNewId(release);
            // When the template itself has no scheduled start, the earliest start date among its
            // direct children serves as the reference.
            if (templateReferenceDate == null) {
                templateReferenceDate = findFirstStartDate(release);
            }

            if (templateReferenceDate != null) {
                // Example: reference 09:00 and new scheduled start 10:30 on the same day give 5400
                // seconds, so moveChildren(5400) shifts the children forward by that amount; an
                // earlier new start gives a negative offset.
                int offsetSeconds = Seconds.secondsBetween(new DateTime(templateReferenceDate), new DateTime(release.getScheduledStartDate())).getSeconds();
                release.moveChildren(offsetSeconds);
            }
            // Triggers of the template are not carried into the new release.
            release.getReleaseTriggers().clear();
            // Only teams named exactly "Template Owner" are removed; Objects.equal also tolerates
            // a team whose name is null and keeps it.
            removeTemplateOwnerTeams(release);
            // Holds the admin team as it was before the owner was added, or is empty when the
            // release has no admin team or no owner.
            Optional<Team> teamToBeUpdated = configureAdminTeam(release);
            release.clearComments();
            logger.info("Creating new release " + releaseId + " from template " + templateId);
            release = xlrRepository.handle(new ReleaseCreateCommand(release, new CreatedFromTemplate(templateId)));

            if (teamToBeUpdated.isPresent()) {
                // The clone is the admin team before the owner was added and getAdminTeam is the
                // team after, so the event carries both states.
                eventBus.publish(new TeamUpdatedEvent(release, teamToBeUpdated.get(), release.getAdminTeam()));
            }
            // Team ids are cleared after the release is stored and before the teams go to the
            // platform, the same order used in copyTemplate and importTemplate.
            release.getTeams().forEach(team -> team.setId(null));

            teams.saveTeamsToPlatform(release);

            eventBus.publish(new ReleaseCreatedEvent(release, new CreatedFromTemplate(templateId)));
            eventBus.publish(new PermissionsUpdatedEvent(release.getTeams()));
            return release;
        });
    }

    /**
     * Reads the path of each attachment file of the loaded template while the work directory scope
     * is active; a null attachment list and attachments without a file are skipped.
     */
    private void resolveAttachmentFiles(Release release) {
        if (release.getAttachments() != null) {
            for (Attachment attachment : release.getAttachments()) {
                if (attachment.getFile() != null) {
                    attachment.getFile().getPath();
                }
            }
        }
    }

    /**
     * Clones the admin team before adding the owner as a member, so the caller can report old
     * against new; nothing is cloned or changed unless both the admin team and the owner are set.
     */
    private Optional<Team> configureAdminTeam(Release release) {
        Team team = release.getAdminTeam();
        if (team != null && release.getOwner() != null){
            Team teamToBeUpdated = CiCloneHelper.cloneCi(team);
            team.addMember(release.getOwner());
            return Optional.of(teamToBeUpdated);
        }
        return Optional.empty();
    }

    private void removeTemplateOwnerTeams(Release release) {
        release.getTeams().removeIf(team -> Objects.equal(team.getTeamName(), "Template Owner"));
    }

    /**
     * Only variables that both require a value and are shown on release start are checked; the
     * first empty one aborts, e.g. key version gives the message "Variable ${version} is not
     * provided".
     */
    private void checkRequiredOnReleaseStartVariables(Release release) {
        for (Variable variable : release.getVariables()) {
            if(variable.getRequiresValue() && variable.getShowOnReleaseStart()) {
                Preconditions.checkArgument(!variable.isValueEmpty(), String.format("Variable ${%s} is not provided", variable.getKey()));
            }
        }
    }


    /**
     * Looks only at direct children. While the result is null it takes the next child's date even
     * if that is null too, and once set it only moves to earlier non-null dates. Example: children
     * on day 12, day 10 and none give day 10. No children, or no dated children, give null.
     */
    private Date findFirstStartDate(Release template) {
        Date result = null;
        List<PlanItem> children = template.getChildren();

        for(PlanItem item : children) {
            Date itemStartDate = item.getScheduledStartDate();
            if(result == null || (itemStartDate != null && itemStartDate.before(result))) {
                result = itemStartDate;
            }
        }
        return result;
    }


    @Timed
    public Release createTemplate(Release template) {
        return createTemplate(template, null);
    }

    @Timed
    public Release createTemplate(Release template, String parentId) {
        template.setId(ciIdService.getGloballyUniqueId(template.getType(), (parentId != null ? parentId : Ids.ROOT_FOLDER_ID)));
        template.setStatus(ReleaseStatus.TEMPLATE);
        VariablePersistenceHelper.scanAndBuildNewVariables(template, template, ciIdService);
        template = xlrRepository.handle(new ReleaseCreateCommand(template, null));

        eventBus.publish(new ReleaseCreatedEvent(template, null));
        teams.decorateWithEffectiveTeams(template);
        decoratorService.decorate(
           template,
           Arrays.asList(
               ReleaseGlobalVariablesDecorator.GLOBAL_VARIABLES(),
               EffectiveSecurityDecorator.EFFECTIVE_SECURITY())
        );
        return template;
    }

    @Timed
    public Release copyTemplate(String templateId, Release template, boolean userHasPermissionToEditTemplate) {
        template.checkDatesValidityForTemplate();
        Release newTemplate = findById(templateId);
        rewriteWithNewId(newTemplate);
        newTemplate.setTitle(template.getTitle());
        newTemplate.setDescription(template.getDescription());
        newTemplate.setRunningTriggeredReleasesCount(0);
        newTemplate.setScriptUsername(template.getScriptUsername());
        newTemplate.setScriptUserPassword(template.getScriptUserPassword());
        // Every trigger in the copy loses its execution id and starts disabled.
        for (ReleaseTrigger releaseTrigger : newTemplate.getReleaseTriggers()) {
            releaseTrigger.resetExecutionId();
            releaseTrigger.setEnabled(false);
        }
        // The variables built here are passed separately to the duplicate command.
        List<Variable> newVariables = VariablePersistenceHelper.scanAndBuildNewVariables(newTemplate, newTemplate, ciIdService);
        // Without edit rights on the source, the copy loses password variable values, the script
        // user password, password properties of tasks and custom script inputs, and trigger
        // password properties and variables.
        if (!userHasPermissionToEditTemplate) {
            clearPasswordVariables(newTemplate);
            newTemplate.setScriptUserPassword(null);
            clearPasswordFields(newTemplate);
            clearTriggerPasswords(newTemplate);
        }

        // Adds the authenticated user to each team named "Template Owner" in the copy.
        newTemplate.getTeams().stream().filter(team -> team.getTeamName().equals("Template Owner")).forEach(ownerTeam -> ownerTeam.addMember(Permissions.getAuthenticatedUserName()));

        // Ids are cleared before the duplicate command, and again on the saved result before
        // saveTeamsToPlatform.
        newTemplate.getTeams().forEach(t -> t.setId(null));
        Release savedTemplate = xlrRepository.handle(new ReleaseDuplicateCommand(templateId, newTemplate, newVariables));

        savedTemplate.getTeams().forEach(team -> team.setId(null));
        teams.saveTeamsToPlatform(savedTemplate);

        // Decorated with stored teams after they are saved to the platform, and with global
        // variables only, without effective security.
        teams.decorateWithStoredTeams(savedTemplate);
        decoratorService.decorate(savedTemplate, Collections.singletonList(ReleaseGlobalVariablesDecorator.GLOBAL_VARIABLES()));
        eventBus.publish(new ReleaseDuplicatedEvent(savedTemplate));
        return savedTemplate;
    }

    /**
     * Iterates over a copy of the variable list; each password variable is cast to
     * PasswordStringVariable, its value set to null and the variable recorded in the returned
     * Changes.
     */
    private Changes clearPasswordVariables(Release release) {
        Changes changes = new Changes();
        List<Variable> copiedVariables = new ArrayList<>(release.getVariables());
        copiedVariables.stream().filter(Variable::isPassword).forEach(variable -> {
            ((PasswordStringVariable) variable).setValue(null);
            changes.update(variable);
        });
        return changes;
    }

    /**
     * Collects the changes from both trigger helpers for every trigger of the release.
     */
    private Changes clearTriggerPasswords(Release release) {
        Changes changes = new Changes();
        List<ReleaseTrigger> releaseTriggers = release.getReleaseTriggers();
        releaseTriggers.forEach(trigger -> {
            changes.addAll(clearTriggerVariables(trigger));
            changes.addAll(clearTriggerPasswordFields(trigger));
        });
        return changes;
    }

    /**
     * Finds password properties through the trigger type's descriptor; only properties holding a
     * non-null value are set to the empty string, and update is called once per cleared property.
     */
    private Changes clearTriggerPasswordFields(ReleaseTrigger trigger) {
        Changes changes = new Changes();
        trigger.getType().getDescriptor().getPropertyDescriptors().stream().filter(PropertyDescriptor::isPassword).forEach((pd) -> {
            if (null != trigger.getProperty(pd.getName())) {
                trigger.setProperty(pd.getName(), "");
                changes.update(trigger);
            }
        });
        return changes;
    }

    /**
     * Same approach as clearPasswordVariables, applied to the trigger's own variables.
     */
    private Changes clearTriggerVariables(ReleaseTrigger trigger) {
        Changes changes = new Changes();
        List<Variable> copiedVariables = new ArrayList<>(trigger.getVariables());
        copiedVariables.stream().filter(Variable::isPassword).forEach(variable -> {
            ((PasswordStringVariable) variable).setValue(null);
            changes.update(variable);
        });
        return changes;
    }

    /**
     * Walks all tasks of the release. A password property holding a value is set to the empty
     * string, and the task is flagged ATTENTION_NEEDED with a comment saying the password was
     * cleared. A task without such values keeps its flag.
     */
    private Changes clearPasswordFields(Release release) {
        Changes changes = new Changes();
        release.getAllTasks().forEach((task) -> {

            task.getTaskType().getDescriptor().getPropertyDescriptors().stream().filter(PropertyDescriptor::isPassword).forEach((pd) -> {
                if (null != pd.get(task)) {
                    task.setProperty(pd.getName(), "");
                    task.setFlagStatus(FlagStatus.ATTENTION_NEEDED);
                    task.setFlagComment("Password was cleared when this template was copied.");
                    changes.update(task);
                }
            });

            // Custom script tasks keep more passwords among the python script's input properties;
            // those are cleared the same way, recording both the script and the task.
            if (task instanceof CustomScriptTask) {
                PythonScript pythonScript = ((CustomScriptTask)task).getPythonScript();
                pythonScript.getInputProperties().stream().filter(PropertyDescriptor::isPassword).forEach((pd) -> {
                    if (null != pd.get(pythonScript)) {
                        pythonScript.setProperty(pd.getName(), "");
                        task.setFlagStatus(FlagStatus.ATTENTION_NEEDED);
                        task.setFlagComment("Password was cleared when this template was copied.");
                        changes.update(pythonScript);
                        changes.update(task);
                    }
                });
            }
        });
        return changes;
    }

    /**
     * Overwrites the copied template's metadata with the caller's values, including null ones. The
     * exceptions are the owner, which falls back to the authenticated user when releaseMetadata
     * has none, and tags, which stay as in the template when the metadata tags are null.
     */
    private void setReleaseProperties(Release newRelease, Release releaseMetadata, String originTemplateId, boolean createdFromTrigger) {
        newRelease.setStatus(ReleaseStatus.PLANNED);
        newRelease.setDescription(releaseMetadata.getDescription());
        newRelease.setTitle(releaseMetadata.getTitle());
        newRelease.setScheduledStartDate(releaseMetadata.getScheduledStartDate());
        newRelease.setDueDate(releaseMetadata.getDueDate());
        newRelease.setPlannedDuration(releaseMetadata.getPlannedDuration());
        newRelease.setOwner(releaseMetadata.hasOwner() ? releaseMetadata.getOwner() : Permissions.getAuthenticatedUserName());
        newRelease.setAutoStart(releaseMetadata.isAutoStart());
        if (releaseMetadata.getTags() != null)
            newRelease.setTags(releaseMetadata.getTags());
        newRelease.setFlagStatus(releaseMetadata.getFlagStatus());
        newRelease.setFlagComment(releaseMetadata.getFlagComment());
        newRelease.setOriginTemplateId(originTemplateId);
        newRelease.setCreatedFromTrigger(createdFromTrigger);
        newRelease.setScriptUsername(releaseMetadata.getScriptUsername());
        newRelease.setScriptUserPassword(releaseMetadata.getScriptUserPassword());
        newRelease.setStartedFromTaskId(releaseMetadata.getStartedFromTaskId());
        newRelease.setRootReleaseId(releaseMetadata.getRootReleaseId());
        initReleaseCalendar(newRelease);

        // The metadata variables replace the template's list before scanning for new variables,
        // and ids are then fixed up with originTemplateId.
        newRelease.setVariables(releaseMetadata.getVariables());
        newRelease.scanAndAddNewVariables();
        VariablePersistenceHelper.fixUpVariableIds(originTemplateId, newRelease.getVariables(), ciIdService);
    }

    /**
     * The token is the high 64 bits of a random UUID written in decimal, so it can start with a
     * minus sign; the release it is called on starts with its calendar unpublished.
     */
    private void initReleaseCalendar(Release newRelease) {
        Long token = UUID.randomUUID().getMostSignificantBits();
        newRelease.setCalendarLinkToken(token.toString());
        newRelease.setCalendarPublished(false);
    }

    @Timed
    public List<String> findReleaseIdsByStatus(ReleaseStatus... statuses) {
        return xlrQueries.query(new ReleaseIdsByStatusesQuery(statuses));
    }


    @Timed
    public Release containingTask(String taskId) {
        return findByIdIncludingArchived(Ids.releaseIdFrom(taskId));
    }

    @Timed
    public Release containingTeam(String teamId) {
        return findByIdIncludingArchived(Ids.releaseIdFrom(teamId));
    }

    @Timed
    public Release findById(String releaseId) {
        return findById(releaseId, false);
    }

    @Timed
    public Release findById(String releaseId, boolean useCache) {
        return findById(releaseId, null, useCache);
    }

    @Timed
    public Release findById(String releaseId, WorkDir workDir, boolean useCache) {
        Release release = xlrRepository.handle(new ReleaseGetCommand(releaseId, Integer.MAX_VALUE, useCache, workDir));
        teams.decorateWithStoredTeams(release);
        decoratorService.decorate(
           release,
           Arrays.asList(
               ReleaseGlobalVariablesDecorator.GLOBAL_VARIABLES(),
               EffectiveSecurityDecorator.EFFECTIVE_SECURITY())
        );
        return release;
    }

    @Timed
    public Release findByIdInArchive(String releaseId) {
        Release release = archivingService.getRelease(releaseId);
        decoratorService.decorate(
           release,
           Arrays.asList(
               ReleaseGlobalVariablesDecorator.GLOBAL_VARIABLES(),
               EffectiveSecurityDecorator.EFFECTIVE_SECURITY())
        );
        return release;
    }

    @Timed
    public Release findByIdIncludingArchived(String releaseId) {
        if (exists(releaseId)) {
            return findById(releaseId);
        } else if (archivingService.exists(releaseId)) {
            return findByIdInArchive(releaseId);
        }
        throw new NotFoundException(String.format("Release [%s] does not exist in the repository or archive. It may have been moved or deleted", releaseId));
    }

    @Timed
    public Release findByCalendarToken(String calendarToken) {
        Release release = xlrQueries.query(new ReleaseFindByCalendarTokenQuery(calendarToken));
        if (release != null) {
            decoratorService.decorate(release, Collections.singletonList(ReleaseGlobalVariablesDecorator.GLOBAL_VARIABLES()));
        }
        return release;
    }

    @Timed
    public boolean templateExistsWithTitle(String title) {
        Page queryPage = new Page(0L, 1L, 1);
        ReleaseStatus[] statuses = new ReleaseStatus[]{ReleaseStatus.TEMPLATE};
        List<Release> templates = xlrQueries.query(
                new ReleaseSearchByParams(
                        queryPage,
                        null,
                        statuses,
                        title,
                        null, null, false
                )
        );
        return !templates.isEmpty();
    }

    @Timed
    public List<Release> findTemplatesByTitle(String folderId, String templateTitle, int page, int resultsPerPage, int depth) {
        Page queryPage = new Page(page, resultsPerPage, depth);
        ReleaseStatus[] templates = new ReleaseStatus[]{ReleaseStatus.TEMPLATE};
        return xlrQueries.query(
                new ReleaseSearchByParams(
                        queryPage,
                        folderId,
                        templates,
                        templateTitle,
                        null, null, false)
        );
    }

    @Timed
    public List<Release> findReleasesByTitle(String folderId, String releaseTitle, int page, int resultsPerPage, int depth) {
        Page queryPage = new Page(page, resultsPerPage, depth);
        ReleaseStatus[] activeOrPlannedReleases = EnumSet.of(ReleaseStatus.PLANNED, ReleaseStatus.ACTIVE_STATUSES).toArray(new ReleaseStatus[0]);
        List<Release> releases = xlrQueries.query(
                new ReleaseSearchByParams(
                        queryPage,
                        folderId,
                        activeOrPlannedReleases,
                        releaseTitle,
                        null, null, false)
        );
        decoratorService.decorate(
           releases,
           Arrays.asList(
               ReleaseGlobalVariablesDecorator.GLOBAL_VARIABLES(),
               EffectiveSecurityDecorator.EFFECTIVE_SECURITY())
        );
        return releases;
    }

    @Timed
    public List<Release> findSpawnedReleases(String rootReleaseId, int maxConcurrency) {
        Page queryPage = new Page(0L, maxConcurrency + 2, 0);
        ReleaseStatus[] unfinishedReleases = EnumSet.complementOf(EnumSet.of(ReleaseStatus.COMPLETED, ReleaseStatus.ABORTED)).toArray(new ReleaseStatus[2]);
        return xlrQueries.query(
                new ReleaseSearchByParams(
                        queryPage,
                        null,
                        unfinishedReleases,
                        null,
                        rootReleaseId, null, false)
        );
    }

    @Timed
    public void importTemplate(Release template, String parentId) {
        parentId = Ids.isNullId(parentId) ? Ids.ROOT_FOLDER_ID : parentId;
        if(canKeepImportedId(template.getId(), parentId)) {
            logger.debug("Kept imported template ID {} because it does not exist in the repository", template.getId());
        } else {
            String originalId = template.getId();
            rewriteWithNewId(template, parentId);
            logger.debug("Rewritten imported template ID {} to {} because the original ID already exists in the repository or was not in the same folder", originalId, template.getId());
        }
        VariablePersistenceHelper.scanAndBuildNewVariables(template, template, ciIdService);
        template = xlrRepository.handle(new ReleaseCreateCommand(template, new Imported()));
        // Teams go to the platform only for templates imported into the root folder.
        if(Ids.isRoot(parentId)) {
            template.getTeams().forEach(team -> {team.setId(null); });
            teams.saveTeamsToPlatform(template);
        }
        eventBus.publish(new ReleaseCreatedEvent(template, new Imported()));
    }

    @VisibleForTesting
    boolean canKeepImportedId(String templateId, String parentId) {
        if(Ids.isNullId(templateId) || !Ids.isReleaseId(templateId)) {
            return false;
        }

        if(!Ids.getParentId(templateId).equals(parentId)) {
            return false;
        }

        String name = Ids.getName(templateId);
        return !releaseSearchService.existsByName(name) && !archivingService.existsByName(name);
    }

    @Timed
    public void importTemplate(Release template) {
        importTemplate(template, null);
    }

    @Timed
    public void deleteTemplate(String templateId) {
        Preconditions.checkArgument(Ids.isReleaseId(templateId), "You must provide a template id");
        Release template = xlrRepository.handle(new ReleaseGetCommand(templateId, 1, true, null));
        Preconditions.checkArgument(template.isTemplate(), "You must provide a template id");
        xlrRepository.handle(new ReleaseDeleteCommand(templateId));
        eventBus.publish(new ReleaseDeletedEvent(template));
    }

    @Timed
    public void delete(String releaseId) {
        Preconditions.checkArgument(Ids.isReleaseId(releaseId), "You must provide a release id");
        Release releaseWithStatus = xlrRepository.handle(new ReleaseGetCommand(releaseId, 1, false, null));
        Preconditions.checkArgument(releaseWithStatus.isDefunct(), "Release " + releaseId + " must be in a final state if it needs to be deleted");
        try {
            xlrRepository.handle(new ReleaseDeleteCommand(releaseId));
        } catch (ItemInUseException e) {
            logger.trace(String.format("Archiving incoming dependencies for release [%s]", releaseId));
            dependencyArchivingStrategy.archiveAllIncomingDependencies(releaseId);
            xlrRepository.handle(new ReleaseDeleteCommand(releaseId));
        }

        eventBus.publish(new ReleaseDeletedEvent(releaseWithStatus));
    }


    /**
     * Keeps the release under its current parent folder.
     */
    private String rewriteWithNewId(Release release) {
        return rewriteWithNewId(release, Ids.getParentId(release.getId()));
    }

    private String rewriteWithNewId(Release release, String withParentId) {
        String newReleaseId = ciIdService.getGloballyUniqueId(release.getType(), withParentId);
        CiHelper.rewriteWithNewId(release, newReleaseId);
        return newReleaseId;
    }

    @Timed
    public void checkNotArchived(String ciId) {
        archivingService.checkNotArchived(ciId);
    }

    @Timed
    public boolean isArchived(String releaseId) {
        return archivingService.exists(releaseId);
    }

    @Timed
    public ReleaseStatus getStatus(String releaseId) {
        String status = xlrQueries.query(new ReleaseGetStatusQuery(releaseId));
        // Maps the stored status text to the enum after upper-casing, e.g. "planned" gives
        // PLANNED. No status gives null, and a name with no matching constant makes valueOf throw
        // IllegalArgumentException.
        return status == null ? null : ReleaseStatus.valueOf(status.toUpperCase());
    }

    @Timed
    public boolean isTemplate(String releaseId) {
        // A null status, as for an unknown id, yields false.
        return ReleaseStatus.TEMPLATE.equals(getStatus(releaseId));
    }

    @Timed
    public String getTitle(String id) {
        try {
            return xlrQueries.query(new ReleaseGetTitleQuery(id));

        } catch (NotFoundException ignored) {
            if (archivingService.exists(id)) {
                return archivingService.getReleaseTitle(id);
            }

            throw new NotFoundException(String.format("Release [%s] does not exist in the repository or archive. It may have been moved or deleted", id));
        }
    }

    @Timed
    public void notifyOverdueRelease(Release release) {
        eventBus.publish(new ReleaseOverdueEvent(release));

        Release original = CiCloneHelper.cloneCi(release);
        release.setOverdueNotified(true);
        xlrRepository.handle(new ReleaseUpdateCommand(original, release, Collections.emptyList()));
    }

    @Timed
    public void updateReleaseProperties(Release original, Release updated) {
        xlrRepository.handle(new ReleaseUpdateCommand(original, updated, Collections.emptyList()));
    }

    @Timed
    public Release updateRelease(String releaseId, Release toUpdate) {
        Release updated = findById(releaseId);

        Preconditions.checkArgument(updated.isUpdatable(), "Can't update release '%s' because it is %s.", updated.getTitle(), updated.getStatus());
        // Example: a started release with a scheduled start of 10:00 accepts a request that
        // repeats 10:00 but rejects 11:00; a release that has not started accepts either.
        Preconditions.checkArgument(isScheduledStartDateUpdatable(updated, toUpdate), "Can't update scheduled start date on a release '%s' because it has already started.", updated.getTitle());
        Preconditions.checkArgument(isStartAtScheduledStartDateUpdatable(updated, toUpdate), "Can't set start on scheduled start date on release '%s' because it has already started.", updated.getTitle());

        Release original = CiCloneHelper.cloneCi(updated);

        // A null title or description keeps the stored value, and an empty title is rejected.
        if(toUpdate.getTitle() != null) {
            Preconditions.checkArgument(!toUpdate.getTitle().isEmpty(), "Release title is required.");
            updated.setTitle(toUpdate.getTitle());
        }
        // Auto start, script user and password, calendar publishing, abort on failure and
        // concurrent trigger releases are always overwritten, even with null or false from the
        // request.
        updated.setAutoStart(toUpdate.isAutoStart());

        if(toUpdate.getDescription() != null) {
            updated.setDescription(toUpdate.getDescription());
        }

        // The raw request dates go to updateDatesForRelease first; after that, only non-null due
        // and scheduled start dates are assigned directly.
        updated.updateDatesForRelease(toUpdate.getScheduledStartDate(), toUpdate.getDueDate(), toUpdate.getPlannedDuration());

        if (toUpdate.getDueDate() != null) {
            updated.setDueDate(toUpdate.getDueDate());
        }
        if (toUpdate.getScheduledStartDate() != null) {
            updated.setScheduledStartDate(toUpdate.getScheduledStartDate());
        }

        if(toUpdate.hasOwner()) {
            Preconditions.checkArgument(!toUpdate.getOwner().isEmpty(), "Release owner is required.");
            updated.setOwner(toUpdate.getOwner());
        }

        updated.setScriptUsername(toUpdate.getScriptUsername());
        updated.setScriptUserPassword(toUpdate.getScriptUserPassword());

        if(toUpdate.getTags() != null) {
            updated.setTags(toUpdate.getTags());
        }

        if (toUpdate.getFlagStatus() != null) {
            updated.setFlagStatus(toUpdate.getFlagStatus());
        }

        if (toUpdate.getFlagComment() != null) {
            updated.setFlagComment(toUpdate.getFlagComment());
        }


        // Runs after the flag status and comment have been applied.
        updated.updateRealFlagStatus();
        updated.setCalendarPublished(toUpdate.isCalendarPublished());

        updated.setAbortOnFailure(toUpdate.isAbortOnFailure());
        updated.setAllowConcurrentReleasesFromTrigger(toUpdate.isAllowConcurrentReleasesFromTrigger());
        // Cleared on every update, whereas notifyOverdueRelease sets it.
        updated.setOverdueNotified(false);


        // Variables are merged before the command, which receives the full variable list of the
        // release.
        updateVariables(toUpdate, updated);

        xlrRepository.handle(new ReleaseUpdateCommand(original, updated, updated.getVariables()));

        eventBus.publish(new ReleaseUpdatedEvent(original, updated));
        return updated;

    }

    /**
     * Scans for new variables first, then splits the request's variables by key into password and
     * plain values, e.g. {pwd: secret, env: test} sets pwd through setPasswordVariableValues and
     * env through setVariableValues. partitioningBy always yields both the true and false entries,
     * and ids are then fixed up against the release id.
     */
    private void updateVariables(Release toUpdate, Release updated) {
        updated.scanAndAddNewVariables();

        Map<Boolean, Map<String, Object>> isPasswordPartitioned = toUpdate.getVariablesByKeys().entrySet()
                .stream()
                .collect(java.util.stream.Collectors.partitioningBy(
                        e -> e.getValue().isPassword(),
                        Collectors.toMap(Map.Entry::getKey, r -> r.getValue().getValue())
                ));

        updated.setVariableValues(isPasswordPartitioned.get(false));
        updated.setPasswordVariableValues(isPasswordPartitioned.get(true));

        VariablePersistenceHelper.fixUpVariableIds(updated.getId(), updated.getVariables(), ciIdService);
    }

    @SuppressWarnings("PMD.SimplifyBooleanReturns")
    private boolean isScheduledStartDateUpdatable(Release original, Release updated) {
        if (!original.hasBeenStarted()) {
            return true;
        } else if (java.util.Objects.equals(original.getScheduledStartDate(), updated.getScheduledStartDate())) {
            return true;
        }
        return false;
    }

    @SuppressWarnings("PMD.SimplifyBooleanReturns")
    private boolean isStartAtScheduledStartDateUpdatable(Release original, Release updated) {
        if (!original.hasBeenStarted()) {
            return true;
        } else if (original.isAutoStart() == updated.isAutoStart()) {
            return true;
        }
        return false;
    }

    @Timed
    public Release updateTemplate(String templateId, Release toUpdate) {
        Release updated = findById(templateId);
        Release original = CiCloneHelper.cloneCi(updated);

        if(toUpdate.getTitle() != null) {
            Preconditions.checkArgument(!toUpdate.getTitle().isEmpty(), "Template title is required.");
            updated.setTitle(toUpdate.getTitle());
        }
        if(toUpdate.getDescription() != null) {
            updated.setDescription(toUpdate.getDescription());
        }

        updated.setTags(toUpdate.getTags());
        updated.updateDatesForTemplate(toUpdate.getScheduledStartDate(), toUpdate.getDueDate(), toUpdate.getPlannedDuration());

        updated.setAbortOnFailure(toUpdate.isAbortOnFailure());
        updated.setAllowConcurrentReleasesFromTrigger(toUpdate.isAllowConcurrentReleasesFromTrigger());

        updated.setScriptUsername(toUpdate.getScriptUsername());
        updated.setScriptUserPassword(toUpdate.getScriptUserPassword());

        List<Variable> newVariables = updated.scanAndAddNewVariables();
        VariablePersistenceHelper.fixUpVariableIds(updated.getId(), newVariables, ciIdService);

        xlrRepository.handle(new ReleaseUpdateCommand(original, updated, newVariables));

        eventBus.publish(new ReleaseUpdatedEvent(original, updated));
        return updated;
    }

    @Timed
    public Release updateReleaseVariables(String releaseId, List<Variable> variableList) {
        Release release = findById(releaseId);
        Preconditions.checkArgument(release.isUpdatable(), "Can't update release '%s' because it is %s.", release.getTitle(), release.getStatus());
        return variables.updateReleaseVariables(release, variableList);
    }
}
