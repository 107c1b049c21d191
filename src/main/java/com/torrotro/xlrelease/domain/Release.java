/*
 * Keeps a release or template as a tree: its phases, which hold the tasks, plus variables, teams,
 * triggers and attachments, all kept in lists whose order matters. The status checks read only the
 * status field, except that auto start also reads the scheduled start date. Task lookups flatten
 * the phases through getAllTasks on each call, so they always see the current tree. Variable
 * lookups and edits go through a LinkedHashMap that getVariablesByKeys rebuilds from the variables
 * list on each call, while VariableHelper parses the ${key} syntax. The counter of running
 * triggered releases, with allowConcurrentReleasesFromTrigger, decides whether a template's
 * triggers may create another release.
 */
package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.xlrelease.domain.status.FlagStatus;
import com.torrotro.xlrelease.domain.status.ReleaseStatus;
import com.torrotro.xlrelease.domain.variables.Variable;
import com.torrotro.xlrelease.domain.variables.reference.VariableReference;
import com.torrotro.xlrelease.variable.VariableHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

/**
 * A release, or a template (status TEMPLATE) that releases are created from: its phases, variables,
 * teams, triggers and attachments are its children.
 */
@Metadata(label = "Release", root = Metadata.ConfigurationItemRoot.APPLICATIONS)
public class Release extends PlanItem {

    /**
     * getAdminTeam matches this name exactly, so a team whose name differs only in case is not the
     * admin team.
     */
    public static final String ADMIN_TEAM = "Release Admin";

    @Property(required = false)
    private ReleaseStatus status;

    @Property(required = false)
    private List<String> tags = new ArrayList<>();

    @Property(required = false)
    private FlagStatus realFlagStatus;

    @Property(required = false)
    private boolean autoStart;

    @Property(required = false)
    private String originTemplateId;

    @Property(required = false)
    private boolean createdFromTrigger;

    @Property(required = false)
    private String startedFromTaskId;

    @Property(required = false)
    private String rootReleaseId;

    /**
     * Raised and lowered only by the increment and decrement methods and the setter;
     * canTriggerReleases reads it.
     */
    @Property(required = false)
    private int runningTriggeredReleasesCount;

    @Property(required = false)
    private boolean abortOnFailure;

    @Property(required = false)
    private boolean allowConcurrentReleasesFromTrigger;

    @Property(required = false)
    private String scriptUsername;

    @Property(required = false, password = true)
    private String scriptUserPassword;

    @Property(required = false)
    private String calendarLinkToken;

    @Property(required = false)
    private boolean calendarPublished;

    @Property(required = false)
    private boolean tutorial;

    /**
     * The order is the order in which the phases run: getCurrentPhase takes the first active one,
     * and addPhase and movePhase work by index.
     */
    @Property(required = false, asContainment = true)
    private List<Phase> phases = new ArrayList<>();

    @Property(required = false, asContainment = true)
    private List<Variable> variables = new ArrayList<>();

    @Property(required = false, asContainment = true)
    private List<Team> teams = new ArrayList<>();

    @Property(required = false, asContainment = true)
    private List<ReleaseTrigger> releaseTriggers = new ArrayList<>();

    @Property(required = false, asContainment = true)
    private List<Attachment> attachments = new ArrayList<>();

    public boolean isTemplate() {
        return status == ReleaseStatus.TEMPLATE;
    }

    /** Completed or aborted: a release in a final state. */
    public boolean isDefunct() {
        return status == ReleaseStatus.COMPLETED || status == ReleaseStatus.ABORTED;
    }

    public boolean isPlanned() {
        return status == ReleaseStatus.PLANNED;
    }

    public boolean isPlannedOrActive() {
        // A planned release counts as well as one whose status is in ACTIVE_STATUSES; a template,
        // or a null status, counts as neither.
        return isPlanned() || Arrays.asList(ReleaseStatus.ACTIVE_STATUSES).contains(status);
    }

    /** A planned release that starts by itself (autoStart) once its scheduled start date has come. */
    public boolean canAutomaticallyStartReleaseNow() {
        // The date is compared with !after, so a start date equal to the current time already
        // counts as come.
        return isPlanned() && autoStart && scheduledStartDate != null && !scheduledStartDate.after(new Date());
    }

    public boolean hasBeenStarted() {
        // A null status counts as not started, just like TEMPLATE and PLANNED.
        return status != null && status != ReleaseStatus.TEMPLATE && status != ReleaseStatus.PLANNED;
    }

    @Override
    public boolean isUpdatable() {
        // Templates and planned releases can still change; only completed and aborted releases
        // cannot.
        return !isDefunct();
    }

    public boolean hasOwner() {
        return owner != null;
    }

    public void checkDatesValidityForTemplate() {
        checkDatesValidity();
    }

    /** A release needs a scheduled start date; a due date must come after it. */
    public void checkDatesValidityForRelease() {
        // Templates skip this check, so a template may have no start date.
        if (scheduledStartDate == null) {
            throw new IllegalArgumentException("The scheduled start date of release '" + title + "' is required");
        }
        checkDatesValidity();
    }

    /**
     * Takes the dates that are given: a new start; a due date, or else a planned duration, which then
     * sets the due date that far after the start. Without either the due date stays.
     */
    public void updateDatesForRelease(Date scheduledStartDate, Date dueDate, Integer plannedDuration) {
        if (scheduledStartDate != null) {
            this.scheduledStartDate = scheduledStartDate;
        }
        if (dueDate != null) {
            this.dueDate = dueDate;
            // When a due date is given, the duration is stored as passed, even if it is null.
            this.plannedDuration = plannedDuration;
        } else if (plannedDuration != null) {
            this.plannedDuration = plannedDuration;
            // This uses the start date as it stands after the update above. For example, a start
            // of 10:00 with a duration of 3600 seconds gives a due date of 11:00; with no start
            // date at all, the due date becomes null.
            this.dueDate = this.scheduledStartDate == null ? null : new Date(this.scheduledStartDate.getTime() + plannedDuration * 1000L);
        }
    }

    public void updateDatesForTemplate(Date scheduledStartDate, Date dueDate, Integer plannedDuration) {
        updateDates(scheduledStartDate, dueDate, plannedDuration);
    }

    /** Moves the planned dates of every phase and task by the given seconds. */
    public void moveChildren(int offsetSeconds) {
        phases.forEach(phase -> phase.shiftDates(offsetSeconds));
    }

    /** The flag shown for the release: the most serious of its own flag and those of its tasks. */
    public void updateRealFlagStatus() {
        // Enums order by declaration, so the FlagStatus constant declared last among those present
        // wins. Null flags are dropped, and with none left the result is OK.
        realFlagStatus = Stream.concat(Stream.of(flagStatus), getAllTasks().stream().map(Task::getFlagStatus))
                .filter(Objects::nonNull).max(Comparator.naturalOrder()).orElse(FlagStatus.OK);
    }

    @Override
    public List<PlanItem> getChildren() {
        // A new list is returned, so adding to or removing from it leaves the phases unchanged.
        return new ArrayList<>(phases);
    }

    public List<Task> getAllTasks() {
        List<Task> all = new ArrayList<>();
        // Tasks come in phase order, then in the order each phase's getAllTasks gives.
        phases.forEach(phase -> all.addAll(phase.getAllTasks()));
        return all;
    }

    public List<UserInputTask> getAllUserInputTasks() {
        return getAllTasks().stream().filter(UserInputTask.class::isInstance).map(UserInputTask.class::cast).toList();
    }

    public Task getTask(String taskId) {
        // The given id must not be null, because equals is called on it; an id that matches no
        // task gives null.
        return getAllTasks().stream().filter(task -> taskId.equals(task.getId())).findFirst().orElse(null);
    }

    public void deleteTask(Task task) {
        // The task is removed from its own container's list. The task must have a container, and
        // no check is made that this container belongs to this release.
        task.getContainer().getTasks().remove(task);
    }

    public void clearComments() {
        getAllTasks().forEach(task -> task.getComments().clear());
    }

    public Phase getPhase(String phaseId) {
        return phases.stream().filter(phase -> phaseId.equals(phase.getId())).findFirst().orElse(null);
    }

    public Phase getPhase(int index) {
        return phases.get(index);
    }

    public boolean hasPhase(String phaseId) {
        return getPhase(phaseId) != null;
    }

    /** The phase that runs now: the first active one. */
    public Phase getCurrentPhase() {
        return phases.stream().filter(Phase::isActive).findFirst().orElse(null);
    }

    public boolean hasCurrentPhase() {
        return getCurrentPhase() != null;
    }

    public void addPhase(Phase phase, int position) {
        phase.setRelease(this);
        phases.add(position, phase);
    }

    public void addBelow(String phaseId, Phase phase) {
        // If no phase has that id, indexOf gives -1, so the new phase is inserted at position 0.
        addPhase(phase, phases.indexOf(getPhase(phaseId)) + 1);
    }

    public Phase movePhase(int originIndex, int targetIndex) {
        // The target index applies to the list after the removal. For example, moving index 0 to 2
        // in [A, B, C] gives [B, C] and then [B, C, A].
        Phase phase = phases.remove(originIndex);
        phases.add(targetIndex, phase);
        return phase;
    }

    public void deletePhase(Phase phase) {
        phases.remove(phase);
    }

    /** The team whose members administer the release, or null. */
    public Team getAdminTeam() {
        return teams.stream().filter(team -> ADMIN_TEAM.equals(team.getTeamName())).findFirst().orElse(null);
    }

    public Team getTeamWithId(String teamId) {
        // Unlike getPhase, an unknown id throws instead of returning null, so updateTeam and
        // deleteTeam fail on a team that is not in the release.
        return teams.stream().filter(team -> teamId.equals(team.getId())).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Team [" + teamId + "] is not a team of release " + id));
    }

    public void addTeam(Team team) {
        team.setRelease(this);
        teams.add(team);
    }

    /** Gives the team with the same id the name, members, roles and permissions of the given one. */
    public void updateTeam(Team updated) {
        // The existing team object stays in the list and keeps its id and release; only these four
        // values are copied from the given team.
        Team team = getTeamWithId(updated.getId());
        team.setTeamName(updated.getTeamName());
        team.setMembers(updated.getMembers());
        team.setRoles(updated.getRoles());
        team.setPermissions(updated.getPermissions());
    }

    public void deleteTeam(String teamId) {
        teams.remove(getTeamWithId(teamId));
    }

    public void incrementRunningTriggeredReleasesCount() {
        runningTriggeredReleasesCount++;
    }

    public void decrementRunningTriggeredReleasesCount() {
        // The count stops at zero, so an extra decrement leaves 0 instead of going negative.
        runningTriggeredReleasesCount = Math.max(0, runningTriggeredReleasesCount - 1);
    }

    /**
     * A template's triggers may create a release: at any time if it allows concurrent releases from
     * triggers, else only while none that they created runs.
     */
    public boolean canTriggerReleases() {
        // A release that is not a template always gives false, whatever its counter says.
        return isTemplate() && (allowConcurrentReleasesFromTrigger || runningTriggeredReleasesCount == 0);
    }

    public Map<String, Variable> getVariablesByKeys() {
        Map<String, Variable> byKeys = new LinkedHashMap<>();
        // If two variables share a key, the later one in the list takes the key. The LinkedHashMap
        // keeps the list order.
        variables.forEach(variable -> byKeys.put(variable.getKey(), variable));
        return byKeys;
    }

    public void addVariable(Variable variable) {
        variables.add(variable);
    }

    /** Adds a string variable, without an id, for each ${key} in the release that has none yet. */
    public List<Variable> scanAndAddNewVariables() {
        List<Variable> added = new ArrayList<>();
        for (String key : VariableHelper.collectVariableKeys(this)) {
            // The map is rebuilt on each pass, so a key that appears twice in the collected keys
            // gets only one new variable.
            if (!getVariablesByKeys().containsKey(key)) {
                Variable variable = VariableHelper.newStringVariable(key);
                addVariable(variable);
                added.add(variable);
            }
        }
        return added;
    }

    /** Sets the values of the variables that are no passwords; keys may be given as ${key}. */
    public void setVariableValues(Map<String, Object> values) {
        setValues(values, false);
    }

    public void setPasswordVariableValues(Map<String, Object> values) {
        setValues(values, true);
    }

    private void setValues(Map<String, Object> values, boolean passwords) {
        Map<String, Variable> byKeys = getVariablesByKeys();
        values.forEach((key, value) -> {
            // Keys may come with or without ${...}. Keys with no matching variable are ignored,
            // and so is a variable whose password flag differs from the one asked for.
            Variable variable = byKeys.get(VariableHelper.withoutVariableSyntax(key));
            if (variable != null && variable.isPassword() == passwords) {
                variable.setUntypedValue(value);
            }
        });
    }

    /** Removes the variable and the user input tasks' references to it. */
    public Changes removeVariable(String variableId) {
        Changes changes = new Changes();
        // This removes every variable that has the id, if there is more than one.
        variables.removeIf(variable -> variableId.equals(variable.getId()));
        getAllUserInputTasks().forEach(task -> {
            // removeIf returns true only when something was removed, so only the tasks that
            // actually changed are recorded as updated.
            if (task.getVariables().removeIf(variable -> variableId.equals(variable.getId()))) {
                changes.update(task);
            }
        });
        // The id is recorded as removed even when no variable had it.
        changes.remove(variableId);
        return changes;
    }

    /** The uses of each ${key} in the release's texts. */
    public Collection<VariableReference> collectVariableReferences() {
        return VariableHelper.collectVariableReferences(this);
    }

    public ReleaseStatus getStatus() { return status; }
    public void setStatus(ReleaseStatus status) { this.status = status; }
    public List<String> getTags() { return tags; }
    public void setTags(List<String> tags) { this.tags = tags; }
    public boolean isAutoStart() { return autoStart; }
    public void setAutoStart(boolean autoStart) { this.autoStart = autoStart; }
    public String getOriginTemplateId() { return originTemplateId; }
    public void setOriginTemplateId(String originTemplateId) { this.originTemplateId = originTemplateId; }
    public boolean isCreatedFromTrigger() { return createdFromTrigger; }
    public void setCreatedFromTrigger(boolean createdFromTrigger) { this.createdFromTrigger = createdFromTrigger; }
    public String getStartedFromTaskId() { return startedFromTaskId; }
    public void setStartedFromTaskId(String startedFromTaskId) { this.startedFromTaskId = startedFromTaskId; }
    public String getRootReleaseId() { return rootReleaseId; }
    public void setRootReleaseId(String rootReleaseId) { this.rootReleaseId = rootReleaseId; }
    public void setRunningTriggeredReleasesCount(int count) { this.runningTriggeredReleasesCount = count; }
    public boolean isAbortOnFailure() { return abortOnFailure; }
    public void setAbortOnFailure(boolean abortOnFailure) { this.abortOnFailure = abortOnFailure; }
    public boolean isAllowConcurrentReleasesFromTrigger() { return allowConcurrentReleasesFromTrigger; }
    public void setAllowConcurrentReleasesFromTrigger(boolean allow) { this.allowConcurrentReleasesFromTrigger = allow; }
    public String getScriptUsername() { return scriptUsername; }
    public void setScriptUsername(String scriptUsername) { this.scriptUsername = scriptUsername; }
    public String getScriptUserPassword() { return scriptUserPassword; }
    public void setScriptUserPassword(String scriptUserPassword) { this.scriptUserPassword = scriptUserPassword; }
    public void setCalendarLinkToken(String calendarLinkToken) { this.calendarLinkToken = calendarLinkToken; }
    public boolean isCalendarPublished() { return calendarPublished; }
    public void setCalendarPublished(boolean calendarPublished) { this.calendarPublished = calendarPublished; }
    public boolean isTutorial() { return tutorial; }
    public void setTutorial(boolean tutorial) { this.tutorial = tutorial; }
    public List<Phase> getPhases() { return phases; }
    public List<Variable> getVariables() { return variables; }
    /**
     * A null list becomes an empty one. The list passed in is copied, so later changes to it do
     * not reach the release.
     */
    public void setVariables(List<Variable> variables) { this.variables = variables == null ? new ArrayList<>() : new ArrayList<>(variables); }
    public List<Team> getTeams() { return teams; }
    /**
     * Unlike setVariables, this has no null check, so a null list throws from the ArrayList
     * constructor.
     */
    public void setTeams(List<Team> teams) { this.teams = new ArrayList<>(teams); }
    public List<ReleaseTrigger> getReleaseTriggers() { return releaseTriggers; }
    public List<Attachment> getAttachments() { return attachments; }
}
