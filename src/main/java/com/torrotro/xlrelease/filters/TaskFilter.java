/*
 * Picks, from the tasks of a list of releases, those a user's task list should show, using flags
 * and a text query read from TasksFilters at construction. For each release the user's teams are
 * looked up. Each task must then pass all of these: not a task group, the active-state check, at
 * least one enabled assignment category, the text query, and the date range from DateFilter. The
 * criteria are fixed per instance, so every call applies the same settings.
 */
package com.torrotro.xlrelease.filters;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Strings;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.torrotro.deployit.security.Role;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.TaskGroup;
import com.torrotro.xlrelease.service.UserInfoResolver;
import com.torrotro.xlrelease.variable.VariableHelper;
import com.torrotro.xlrelease.views.TasksFilters;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TaskFilter {
    private boolean active;
    private boolean assignedToMe;
    private boolean assignedToMyTeams;
    private boolean assignedToOthers;
    private boolean notAssigned;
    private String filter;
    private UserInfoResolver userInfoResolver;
    private DateFilter dateFilter;

    public TaskFilter(final TasksFilters tasksFilters, UserInfoResolver userInfoResolver) {
        this.active = tasksFilters.isActive();
        this.assignedToMe = tasksFilters.isAssignedToMe();
        this.assignedToMyTeams = tasksFilters.isAssignedToMyTeams();
        this.assignedToOthers = tasksFilters.isAssignedToOthers();
        this.notAssigned = tasksFilters.isNotAssigned();
        this.filter = tasksFilters.getFilter();
        this.dateFilter = new DateFilter(tasksFilters.getFrom(), tasksFilters.getTo());
        this.userInfoResolver = userInfoResolver;
    }

    @VisibleForTesting
    TaskFilter(final boolean active, boolean assignedToMe, final boolean assignedToMyTeams, final boolean assignedToOthers, final boolean notAssigned, final String filter, final Date from, final Date to, UserInfoResolver userInfoResolver) {
        this.active = active;
        this.assignedToMe = assignedToMe;
        this.assignedToMyTeams = assignedToMyTeams;
        this.assignedToOthers = assignedToOthers;
        this.notAssigned = notAssigned;
        this.filter = filter;
        this.dateFilter = new DateFilter(from, to);
        this.userInfoResolver = userInfoResolver;

    }

    /**
     * Results keep release order, then the order getAllTasks gives inside each release. Teams are
     * looked up per release because getTeamsOf is asked of each release.
     */
    public List<Task> filter(String username, List<Role> userRoles, List<Release> releases) {
        List<Task> tasks = Lists.newArrayList();
        for (Release release : releases) {
            Set<String> teams = release.getTeamsOf(username, userRoles);
            tasks.addAll(filterWithTeams(username, teams, release.getAllTasks()));
        }

        return tasks;
    }

    @VisibleForTesting
    List<Task> filterWithTeams(final String username, final Set<String> teams, List<Task> tasks) {
        // The assignment predicates call username.equals, so a null username would fail later
        // inside the filter; it is rejected here instead.
        Preconditions.checkArgument(username != null, "Username must not be null.");

        // The four categories are OR-ed and each returns false when its flag is off. With all four
        // flags off, no task passes.
        Predicate<Task> matchesAssignment = Predicates.or(isAssignedToUserPredicate(username),
            isAssignedToTeamsPredicate(teams),
            isAssignedToOthersPredicate(username, teams),
            isNotAssignedPredicate());

        // One matching field is enough. With a null or empty query every field matches, so this
        // check passes everything.
        Predicate<Task> matchesFilterQuery = Predicates.or(matchesTitle(), matchesOwner(), matchesOwnerFullName(), matchesTeam(), matchesRelease());
        // Predicates.and checks in this order and stops at the first failure, so task groups are
        // dropped first and the full-name lookup only runs for tasks that passed earlier checks.
        // The filtered view is copied into a new list.
        return Lists.newArrayList(Collections2.filter(tasks,
            Predicates.and(Predicates.not(Predicates.instanceOf(TaskGroup.class)),
                isActivePredicate(), matchesAssignment, matchesFilterQuery, dateFilter.getPredicate())));
    }

    private Predicate<Task> isActivePredicate() {
        return new Predicate<Task>() {
            @Override
            public boolean apply(Task task) {
                // With active set, only task.isActive() counts. Otherwise any task that is neither
                // done nor done in advance passes.
                return active ? task.isActive() : !task.isDone() && !task.isDoneInAdvance();
            }
        };
    }


    private Predicate<Task> isAssignedToUserPredicate(final String username) {
        return new Predicate<Task>() {
            @Override
            public boolean apply(Task task) {
                return assignedToMe && username.equals(task.getOwner());
            }
        };
    }


    private Predicate<Task> isAssignedToTeamsPredicate(final Set<String> teams) {
        return new Predicate<Task>() {
            @Override
            public boolean apply(Task task) {
                return assignedToMyTeams && teams.contains(task.getTeam());
            }
        };
    }

    private Predicate<Task> isAssignedToOthersPredicate(final String username, final Set<String> teams) {
        return new Predicate<Task>() {
            @Override
            public boolean apply(Task task) {
                // The task counts as assigned to others when it has an owner or a team and neither
                // is this user or one of the user's teams. Example: owner "bob" with no team, user
                // "ann": passes. Owner "bob" with a team in ann's teams: fails. No owner and no
                // team: fails here and falls to isNotAssignedPredicate.
                boolean hasAssignment = task.hasOwner() || task.hasTeam();
                boolean hasDifferentOwner = !task.hasOwner() || !username.equals(task.getOwner());
                boolean hasDifferentTeam = !task.hasTeam() || !teams.contains(task.getTeam());
                return assignedToOthers && hasAssignment && hasDifferentOwner && hasDifferentTeam;
            }
        };
    }

    private Predicate<Task> isNotAssignedPredicate() {
        return new Predicate<Task>() {
            @Override
            public boolean apply(Task task) {
                return notAssigned && !task.hasOwner() && !task.hasTeam();
            }
        };
    }

    private Predicate<Task> matchesTitle() {
        return new Predicate<Task>() {
            @Override
            public boolean apply(Task task) {
                return matchesText(task, task.getTitle());
            }
        };
    }

    private Predicate<Task> matchesOwner() {
        return new Predicate<Task>() {
            @Override
            public boolean apply(Task task) {
                return matchesText(task, task.getOwner());
            }
        };
    }

    private Predicate<Task> matchesOwnerFullName() {
        return new Predicate<Task>() {
            @Override
            public boolean apply(Task task) {
                // Lets a query on a person's display name find tasks even though the task stores
                // only the owner's username.
                return matchesText(task, userInfoResolver.getFullNameOf(task.getOwner()));
            }
        };
    }

    private Predicate<Task> matchesTeam() {
        return new Predicate<Task>() {
            @Override
            public boolean apply(Task task) {
                return matchesText(task, task.getTeam());
            }
        };
    }

    private Predicate<Task> matchesRelease() {
        return new Predicate<Task>() {
            @Override
            public boolean apply(Task task) {
                return matchesText(task, task.getRelease().getTitle());
            }
        };
    }


    /**
     * The text first goes through VariableHelper.replaceAll with the release's string variable
     * values. A null result is treated as empty, so it cannot match a non-empty query. Matching is
     * a case-insensitive substring test: the query "Deploy" matches "pre-deploy check".
     */
    private boolean matchesText(Task task, String text) {
        // An empty query returns before any release variables are fetched.
        if (Strings.isNullOrEmpty(filter)) {
            return true;
        }
        Map<String, String> variables = task.getRelease().getAllStringVariableValues();
        String interpolatedText = Strings.nullToEmpty(VariableHelper.replaceAll(text, variables, Sets.newHashSet(), false));
        return interpolatedText.toLowerCase().contains(filter.toLowerCase());
    }

}
