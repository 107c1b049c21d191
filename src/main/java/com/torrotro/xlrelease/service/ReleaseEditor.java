/*
 * Coordinates edits to releases and templates: team changes, creation of templates and releases,
 * duration planning and release creation from triggers. Team methods first use checkArgument to
 * require an updatable release outside any folder, then change the Release object, save through
 * Teams and publish events on the XLReleaseEventBus. Creation and update calls hand persistence to
 * Releases, Phases and PhaseRestart, and the creation methods reload the stored release by id
 * before returning it. createFromReleaseTrigger builds release parameters from the trigger and its
 * template, resolving the title, tags and variables against the trigger's script variable values
 * and taking dates from getDurationOf.
 */
package com.torrotro.xlrelease.service;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.torrotro.deployit.security.Permissions;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.ReleaseTrigger;
import com.torrotro.xlrelease.domain.Team;
import com.torrotro.xlrelease.domain.events.PermissionsUpdatedEvent;
import com.torrotro.xlrelease.domain.events.ReleaseCreatedEvent;
import com.torrotro.xlrelease.domain.events.TeamCreatedEvent;
import com.torrotro.xlrelease.domain.events.TeamDeletedEvent;
import com.torrotro.xlrelease.domain.events.TeamUpdatedEvent;
import com.torrotro.xlrelease.domain.events.TriggerCreatedNewReleaseEvent;
import com.torrotro.xlrelease.domain.events.XLReleaseEvent;
import com.torrotro.xlrelease.domain.variables.Variable;
import com.torrotro.xlrelease.events.XLReleaseEventBus;
import com.torrotro.xlrelease.planner.Planner;
import com.torrotro.xlrelease.planner.PlannerReleaseItem;
import com.torrotro.xlrelease.planner.PlannerReleaseTree;
import com.torrotro.xlrelease.repository.PhaseRestart;
import com.torrotro.xlrelease.repository.PhaseVersion;
import com.torrotro.xlrelease.repository.Phases;
import com.torrotro.xlrelease.repository.Releases;
import com.torrotro.xlrelease.repository.Teams;
import com.torrotro.xlrelease.security.PermissionChecker;
import com.torrotro.xlrelease.security.XLReleasePermissions;
import com.torrotro.xlrelease.variable.VariablePersistenceHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.LocalDateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import static com.google.common.base.Preconditions.checkArgument;
import static com.torrotro.deployit.plugin.api.reflect.Type.valueOf;
import static com.torrotro.xlrelease.builder.ReleaseBuilder.newRelease;
import static com.torrotro.xlrelease.repository.CiCloneHelper.cloneCi;
import static com.torrotro.xlrelease.repository.Ids.isInFolder;
import static com.torrotro.xlrelease.repository.Ids.isInRootFolder;
import static com.torrotro.xlrelease.repository.Ids.releaseIdFrom;
import static com.torrotro.xlrelease.utils.Collectors.toMap;
import static com.torrotro.xlrelease.variable.VariableHelper.containsVariables;
import static com.torrotro.xlrelease.variable.VariableHelper.replaceAll;

@Service
public class ReleaseEditor {

    /**
     * Fallback that getDurationOf uses whenever the computed duration is zero or negative.
     */
    public static final Duration MIN_RELEASE_DURATION = Duration.standardHours(8);

    private Teams teams;
    private Phases phases;
    private Releases releases;
    private PermissionChecker permissions;
    private CiIdService ciIdService;
    private XLReleaseEventBus eventBus;
    private PhaseRestart phaseRestart;

    @Autowired
    public ReleaseEditor(Teams teams, Phases phases, Releases releases, PermissionChecker permissions, CiIdService ciIdService, XLReleaseEventBus eventBus, PhaseRestart phaseRestart) {
        this.teams = teams;
        this.phases = phases;
        this.releases = releases;
        this.permissions = permissions;
        this.ciIdService = ciIdService;
        this.eventBus = eventBus;
        this.phaseRestart = phaseRestart;
    }

    public Team addTeam(Release release, Team team) {
        // Both checks throw IllegalArgumentException before anything is stored.
        checkArgument(release.isUpdatable(), "Can't add team to release '%s' because it is %s", release.getTitle(), release.getStatus());
        checkArgument(!isInFolder(release.getId()), "Can't add team to release '%s' because it is inside a folder", release.getTitle());

        // The team returned by Teams.create, not the argument, is attached to the release and
        // published, so callers should use the return value.
        Team addedTeam = teams.create(release.getId(), team);

        release.addTeam(addedTeam);
        eventBus.publish(new TeamCreatedEvent(release, addedTeam));

        return addedTeam;
    }

    public Team updateTeam(String teamId, Team newTeam) {
        // The owning release is derived from the team id itself, so teamId must be a full id under
        // a release.
        String releaseId = releaseIdFrom(teamId);
        Release release = releases.findById(releaseId);

        checkArgument(release.isUpdatable(), "Can't update team on release '%s' because it is %s", release.getTitle(), release.getStatus());
        checkArgument(!isInFolder(releaseId), "Can't update team on release '%s' because it is inside a folder", release.getTitle());

        Team team = release.getTeamWithId(teamId);

        // A system team may be updated but must keep its name; any other team may be renamed.
        if (team.isSystemTeam()) {
            checkArgument(newTeam.getTeamName().equals(team.getTeamName()), "Cannot rename a system release");
        }
        release.updateTeam(newTeam);
        teams.saveTeamsToPlatform(release);
        eventBus.publish(new TeamUpdatedEvent(release, team, newTeam));

        // Returns the team found before release.updateTeam ran, which is also the old state given
        // to TeamUpdatedEvent.
        return team;
    }

    public List<Team> updateTeams(String releaseId, List<Team> updatedTeams) {
        Release release = releases.findById(releaseId);

        checkArgument(release.isUpdatable(), "Can't update teams on release '%s' because it is %s", release.getTitle(), release.getStatus());
        checkArgument(!isInFolder(releaseId), "Can't update teams on release '%s' because it is inside a folder", release.getTitle());


        List<Team> currentTeams = release.getTeams();
        // Snapshot of permissions by team name, taken before any change and compared at the end to
        // decide whether a PermissionsUpdatedEvent is needed.
        Map<String, Set<String>> currentPermissions = getTeamsPermissions(currentTeams);

        // Sorting into sets relies on Team equality through contains: a team in both lists is
        // updated, one only in the current list is deleted, and one only in the new list is
        // created.
        Set<Team> toDelete = currentTeams.stream()
            .filter(team -> !updatedTeams.contains(team))
            .collect(Collectors.toSet());
        Set<Team> toUpdate = updatedTeams.stream()
            .filter(currentTeams::contains)
            .collect(Collectors.toSet());
        Set<Team> toCreate = updatedTeams.stream()
            .filter(team -> !currentTeams.contains(team))
            .collect(Collectors.toSet());


        // Events are collected here and published only after saveTeamsToPlatform, so nothing is
        // published if saving throws.
        List<XLReleaseEvent> teamEvents = new ArrayList<>();

        toDelete.forEach(team -> {
            release.deleteTeam(team.getId());
            teamEvents.add(new TeamDeletedEvent(release, team));
        });

        toUpdate.forEach(team -> {
            Team currentTeam = release.getTeamWithId(team.getId());
            // The current team is cloned before updateTeam so its prior state survives for the
            // comparison and the event.
            Team original = cloneCi(currentTeam);

            release.updateTeam(team);

            // Only member and role changes count; a change to permissions alone adds no
            // TeamUpdatedEvent, though the permission check below can still add a
            // PermissionsUpdatedEvent.
            if (!teamsAreEqual(original, team)) {
                teamEvents.add(new TeamUpdatedEvent(release, original, team));
            }
        });

        toCreate.forEach(team -> {
            release.addTeam(team);
            teamEvents.add(new TeamCreatedEvent(release, team));
        });

        Map<String, Set<String>> newPermissions = getTeamsPermissions(release.getTeams());
        // For example, renaming a team changes the map keys, so the maps differ and one
        // PermissionsUpdatedEvent carrying all current teams is added.
        if(!newPermissions.equals(currentPermissions)) {
            teamEvents.add(new PermissionsUpdatedEvent(release.getTeams()));
        }

        teams.saveTeamsToPlatform(release);
        teamEvents.forEach(eventBus::publish);
        return release.getTeams();
    }

    public void deleteTeam(Release release, String teamId) {
        checkArgument(release.isUpdatable(), "Can't delete team from release '%s' because it is %s", release.getTitle(), release.getStatus());
        checkArgument(!isInFolder(release.getId()), "Can't delete team from release '%s' because it is inside a folder", release.getTitle());


        // The team is read before deletion so the deleted event can still carry it.
        Team team = release.getTeamWithId(teamId);
        release.deleteTeam(teamId);

        teams.saveTeamsToPlatform(release);
        eventBus.publish(new TeamDeletedEvent(release, team));
    }

    public Release createTemplate(Release templateData) {
        return createTemplate(templateData, null);
    }

    public Release createTemplate(Release templateData, String parentId) {
        // Dates are validated before anything is created; a null parentId creates a top-level
        // template, and only then are the two default teams added after the first blank phase.
        templateData.checkDatesValidityForTemplate();
        Release template = releases.createTemplate(templateData, parentId);
        addFirstBlankPhase(template);
        if (parentId == null) {
            // add predefined release admin team
            List<String> adminTeamPermissions = Lists.newArrayList(XLReleasePermissions.VIEW_TEMPLATE.getPermissionName());
            adminTeamPermissions.addAll(XLReleasePermissions.getReleasePermissions());

            addDefaultTeam(template, "Release Admin", adminTeamPermissions, false, false);
            // add predefined template owner team
            addDefaultTeam(template, "Template Owner", XLReleasePermissions.getTemplateOnlyPermissions(), true, false);
        }
        // Reloads the template so the returned object includes the phase and teams added after
        // creation.
        return releases.findById(template.getId(), false);
    }

    private void addFirstBlankPhase(Release release) {
        phases.create(release.getId(), null, null);
    }

    @VisibleForTesting
    void addDefaultTeam(Release release, String teamName, List<String> permissions, boolean includeCurrentUser, boolean includeOwner) {
        Team team = null;
        if (teamName.equals("Release Admin")) {
            team = release.getAdminTeam();
        }
        boolean isCreation = team == null;
        if (isCreation) {
            // A new Team is made from its type descriptor with a null argument, then named.
            team = valueOf(Team.class).getDescriptor().newInstance(null);
            team.setTeamName(teamName);
        }

        team.setPermissions(permissions);
        if (includeCurrentUser) {
            team.addMember(Permissions.getAuthenticatedUserName());
        }
        if (includeOwner) {
            team.addMember(release.getOwner());
        }
        if (isCreation) {
            addTeam(release, team);
        } else {
            // updateTeam reloads the release from Releases using the team id rather than using the
            // release passed in.
            updateTeam(team.getId(), team);
        }
        eventBus.publish(new PermissionsUpdatedEvent(release.getTeams()));
    }

    /**
     * Takes the first available source: plannedDuration in seconds, then due date minus scheduled
     * start, then a plan computed from the scheduled start. For example, plannedDuration 3600
     * gives one hour, while a due date equal to the start gives zero, which the final check
     * replaces with eight hours. The last two branches need scheduledStartDate to be set.
     */
    public Duration getDurationOf(Release release) {
        // use the known duration if there is one, otherwise plan the release
        Duration duration;
        if (release.getPlannedDuration() != null) {
            duration = Duration.standardSeconds(release.getPlannedDuration());
        } else if (release.getDueDate() != null) {
            duration = Duration.millis(release.getDueDate().getTime() - release.getScheduledStartDate().getTime());
        } else {
            // The release is cloned before transform so planning works only on the copy.
            Release templateRelease = cloneCi(release);

            // the Planner acts on its own copy of the release
            PlannerReleaseTree releaseTree = PlannerReleaseTree.apply(PlannerReleaseItem.transform(templateRelease));
            Planner.makePlan(releaseTree, new DateTime(release.getScheduledStartDate()));
            //getting duration of the root item
            duration = releaseTree.root().getDuration();
        }
        // fall back to the minimum release duration when no positive duration was found
        if (!duration.isLongerThan(Duration.ZERO)) {
            duration = MIN_RELEASE_DURATION;
        }
        return duration;
    }

    public void setDatesFromTemplate(Release release, Release template) {
        setDatesFromTemplate(release, template, LocalDateTime.now());
    }

    /**
     * Start is now and due is now plus the template's duration cut to whole minutes; for example,
     * a duration of 90.5 minutes sets the due date 90 minutes after now.
     */
    public void setDatesFromTemplate(Release release, Release template, LocalDateTime now) {
        release.setScheduledStartDate(now.toDate());
        release.setDueDate(now.plusMinutes(getDurationOf(template).toStandardMinutes().getMinutes()).toDate());
    }

    /**
     * Creates release by using the data from provided release.
     */
    public Release createWithoutTemplate(Release releaseData) {
        releaseData.checkDatesValidityForRelease();
        Release release = releases.createWithoutTemplate(releaseData);
        // Only a release in the root folder gets a Release Admin team with release permissions and
        // the owner as a member; this happens before the first blank phase is added, and the
        // stored release is reloaded for return.
        if (isInRootFolder(releaseData.getId())) {
            addDefaultTeam(release, "Release Admin", XLReleasePermissions.getReleasePermissions(), false, true);
        }
        addFirstBlankPhase(release);
        eventBus.publish(new ReleaseCreatedEvent(release, null));
        return releases.findById(release.getId(), false);
    }

    /**
     * Creates release from template. Copies details from template.
     */
    public Release createFromTemplate(String templateId, Release releaseMetadata) {
        return createFromTemplate(templateId, releaseMetadata, false);
    }

    /**
     * The flag goes to Releases: the public overload passes false and createFromReleaseTrigger
     * passes true.
     */
    private Release createFromTemplate(String templateId, Release releaseMetadata, boolean createdFromTrigger) {
        releaseMetadata.checkDatesValidityForRelease();
        return releases.createFromTemplate(templateId, releaseMetadata, createdFromTrigger);
    }

    /**
     * Copies the template. Whether the user may edit the source template is passed on to the copy.
     */
    public Release copyTemplate(String templateId, Release template) {
        // Edit permission is checked against the source template id before copying.
        boolean userHasPermissionToEditTemplate = permissions.hasPermission(XLReleasePermissions.EDIT_TEMPLATE, templateId);

        return releases.copyTemplate(templateId, template, userHasPermissionToEditTemplate);
    }

    public Release updateRelease(String releaseId, Release release) {
        return releases.updateRelease(releaseId, release);
    }

    public Release updateTemplate(String templateId, Release templateNewState) {
        return releases.updateTemplate(templateId, templateNewState);
    }

    public Release updateVariables(String releaseId, List<Variable> variables) {
        return releases.updateReleaseVariables(releaseId, variables);
    }

    public Release restartPhases(String releaseId, String phaseId, String taskId, PhaseVersion phaseVersion) {
        return phaseRestart.restartPhases(releaseId, phaseId, taskId, phaseVersion);
    }

    public Release createFromReleaseTrigger(ReleaseTrigger releaseTrigger) {
        Release template = releaseTrigger.getTemplate();
        // Parameters are built first, the release is created with the trigger flag set, and only
        // then is the event published with the trigger, template and new release.
        Release releaseParams = getReleaseParams(releaseTrigger, template);
        Release release = createFromTemplate(template.getId(), releaseParams, true);

        eventBus.publish(new TriggerCreatedNewReleaseEvent(releaseTrigger, template, release));

        return release;
    }

    public void incrementRunningTriggeredReleasesCount(Release template) {
        // The unmodified clone is passed as the first argument, alongside the template after its
        // count was incremented.
        Release original = cloneCi(template);
        template.incrementRunningTriggeredReleasesCount();
        releases.updateReleaseProperties(original, template);
    }

    private Release getReleaseParams(ReleaseTrigger releaseTrigger, Release template) {

        // Placeholders in the trigger's title are replaced with the trigger's script variable
        // values.
        String title = replaceAll(releaseTrigger.getReleaseTitle(), releaseTrigger.getStringScriptVariableValues());

        // Avoid duplicates preserving releases and template tags order.
        Set<String> releaseTags = new LinkedHashSet<>();

        // The first tag is the name of the release trigger.
        releaseTags.add(releaseTrigger.getName());
        // Tag order is trigger name, template name, template tags, then resolved trigger tags; the
        // LinkedHashSet keeps a duplicate at its first position, so a template tagged with its own
        // name keeps that tag second.
        releaseTags.add(template.getName());
        releaseTags.addAll(template.getTags());

        // Trigger tags that still contain variables after replacement are dropped.
        releaseTags.addAll(releaseTrigger.getTags().stream()
            .map(tag -> replaceAll(tag, releaseTrigger.getStringScriptVariableValues()))
            .filter(tag -> !containsVariables(tag))
            .collect(Collectors.toList()));

        final Release release = newRelease()
            .withTags(new ArrayList<>(releaseTags))
            .withVariables(template.getVariables())
            .withOriginTemplateId(template.getId())
            .withTitle(title)
            .build();
        // Scheduled start becomes now and the due date follows from the template's duration.
        setDatesFromTemplate(release, template);
        // Non-password template variable values get script variable values substituted, while
        // password values are passed on unchanged in a separate map.
        Map<String, Object> templateVariables = releaseTrigger.getTemplateVariableValues(v -> !v.isPassword())
            .entrySet().stream()
            .collect(toMap(Map.Entry::getKey, e -> replaceAll(e.getValue(), releaseTrigger.getStringScriptVariableValues(), Sets.newHashSet(), false)));

        Map<String, Object> passwordTemplateVariables = releaseTrigger.getTemplateVariableValues(Variable::isPassword);
        release.setVariableValues(templateVariables);
        release.setPasswordVariableValues(passwordTemplateVariables);

        // Script user credentials are copied from the template.
        release.setScriptUsername(template.getScriptUsername());
        release.setScriptUserPassword(template.getScriptUserPassword());
        // Variable ids are adjusted to this release's id through CiIdService after the variables
        // were copied from the template.
        VariablePersistenceHelper.fixUpVariableIds(release.getId(), release.getVariables(), ciIdService);

        return release;
    }

    /**
     * Compares members and roles as sets, so order and duplicates are ignored; names and
     * permissions are not compared.
     */
    private boolean teamsAreEqual(Team original, Team updated) {
        return new HashSet<>(original.getMembers()).equals(new HashSet<>(updated.getMembers())) &&
               new HashSet<>(original.getRoles()).equals(new HashSet<>(updated.getRoles()));
    }

    /**
     * Keys are team names; Collectors.toMap throws IllegalStateException if two teams share a
     * name.
     */
    private Map<String, Set<String>> getTeamsPermissions(Collection<Team> teams) {
        return teams.stream().collect(Collectors.toMap(Team::getTeamName, team -> new HashSet<>(team.getPermissions())));
    }
}
