/*
 * Boots the whole application once for the class and uses the release editor and the release and
 * task repositories as an admin user. It covers creating templates, releases from a template and
 * releases without one; finding, updating and deleting releases; updating a task; the
 * required-variable check; and deleting a release that a gate depends on. Dates are fixed UTC
 * times on one day, so the shifting of a task's schedule can be asserted exactly.
 */
package com.torrotro.xlrelease.service;

import com.torrotro.xlrelease.booter.XlrBooter;
import com.torrotro.xlrelease.domain.Dependency;
import com.torrotro.xlrelease.domain.GateTask;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.Team;
import com.torrotro.xlrelease.domain.status.ReleaseStatus;
import com.torrotro.xlrelease.domain.variables.Variable;
import com.torrotro.xlrelease.repository.CiCloneHelper;
import com.torrotro.xlrelease.repository.DependencyCreateCommand;
import com.torrotro.xlrelease.repository.Releases;
import com.torrotro.xlrelease.repository.Tasks;
import com.torrotro.xlrelease.repository.XlrRepository;

import java.time.Instant;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.security.authentication.TestingAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ReleaseEditorTest {

    private static ConfigurableApplicationContext context;
    private static ReleaseEditor editor;
    private static Releases releases;
    private static Tasks tasks;

    @BeforeAll
    static void start() {
        // A single boot is shared by all tests, so data made in one test stays in the store; each
        // test uses its own titles.
        context = XlrBooter.start();
        editor = context.getBean(ReleaseEditor.class);
        releases = context.getBean(Releases.class);
        tasks = context.getBean(Tasks.class);
    }

    @AfterAll
    static void stop() {
        XlrBooter.stop();
    }

    @BeforeEach
    void signIn() {
        // Security context holders are thread-bound by default, so the admin sign-in is set before
        // every test.
        SecurityContextHolder.getContext().setAuthentication(new TestingAuthenticationToken("admin", null, "ROLE_ADMIN"));
    }

    private static Date at(String time) {
        // Builds a fixed UTC instant from a time such as "09:00".
        return Date.from(Instant.parse("2030-01-01T" + time + ":00Z"));
    }

    private static Release release(String title, Date start, Date due) {
        Release release = new Release();
        release.setTitle(title);
        release.setScheduledStartDate(start);
        release.setDueDate(due);
        return release;
    }

    /** A template starting at 09:00 with a task "Deploy to ${env}" planned 10:00 to 11:00. */
    private static Release template(String title) {
        // The template runs from 09:00 to 17:00, and its task is planned within that span.
        Release template = editor.createTemplate(release(title, at("09:00"), at("17:00")));
        Task task = new Task();
        task.setTitle("Deploy to ${env}");
        task.setScheduledStartDate(at("10:00"));
        task.setDueDate(at("11:00"));
        tasks.create(template.getPhases().get(0).getId(), task);
        // Re-reads the template so the returned object includes the created task.
        return releases.findById(template.getId());
    }

    private static List<String> teamNames(Release release) {
        return release.getTeams().stream().map(Team::getTeamName).sorted().toList();
    }

    @Test
    void createsATemplateAReleaseFromItAndAReleaseWithoutTemplate() {
        Release template = template("Template A");
        assertEquals(ReleaseStatus.TEMPLATE, template.getStatus());
        // A new template gets two teams.
        assertEquals(List.of("Release Admin", "Template Owner"), teamNames(template));

        // The release starts at 10:30, 90 minutes after the template's 09:00 start, so the task
        // moves from 10:00 to 11:30.
        Release data = release("From A", at("10:30"), at("18:00"));
        data.setOwner("alice");
        // Takes the template's variables and gives env a value, which release creation requires.
        data.setVariables(template.getVariables());
        data.getVariablesByKeys().get("env").setUntypedValue("prod");
        Release created = releases.findById(editor.createFromTemplate(template.getId(), data).getId());

        assertEquals(ReleaseStatus.PLANNED, created.getStatus());
        assertEquals(template.getId(), created.getOriginTemplateId());
        assertEquals("prod", created.getVariablesByKeys().get("env").getValue());
        assertEquals(at("11:30"), created.getAllTasks().get(0).getScheduledStartDate(), "moved by the 90 minutes between the starts");
        // The release keeps only the admin team, and its only member is the owner alice.
        assertEquals(List.of("Release Admin"), teamNames(created));
        assertEquals(List.of("alice"), created.getAdminTeam().getMembers());

        // A null due date is accepted for a release made without a template.
        Release data2 = release("Without template", at("08:00"), null);
        data2.setOwner("bob");
        Release empty = editor.createWithoutTemplate(data2);
        assertEquals(ReleaseStatus.PLANNED, empty.getStatus());
        // Without a template, the release gets a default first phase.
        assertEquals("New Phase", empty.getPhases().get(0).getTitle());
        assertEquals(List.of("bob"), empty.getAdminTeam().getMembers());
    }

    @Test
    void releasesAreFoundSearchedUpdatedAndDeleted() {
        Release release = editor.createWithoutTemplate(release("Searched release", at("08:00"), null));
        assertEquals(List.of(release.getId()), releases.findReleasesByTitle(null, "Searched release", 0, 10, 1).stream().map(Release::getId).toList());
        assertFalse(releases.isTemplate(release.getId()));

        Release update = release("Updated release", null, null);
        update.setDescription("changed");
        releases.updateRelease(release.getId(), update);
        assertEquals("changed", releases.findById(release.getId()).getDescription());
        assertEquals("Updated release", releases.getTitle(release.getId()));

        // A planned release can't be deleted.
        assertThrows(IllegalArgumentException.class, () -> releases.delete(release.getId()), "a planned release stays");
        Release stored = releases.findById(release.getId());
        // The stored release is cloned and set to aborted, then written with
        // updateReleaseProperties(old, new), so that the delete below is allowed.
        Release aborted = CiCloneHelper.cloneCi(stored);
        aborted.setStatus(ReleaseStatus.ABORTED);
        releases.updateReleaseProperties(stored, aborted);
        releases.delete(release.getId());
        assertFalse(releases.exists(release.getId()));
        // Deleting the release also removes its phases from the repository.
        assertFalse(context.getBean(com.torrotro.deployit.repository.RepositoryService.class).exists(stored.getPhases().get(0).getId()), "its phases go with it");
    }

    @Test
    void anUpdatedTaskIsAnsweredAsStored() {
        Task task = template("Template D").getAllTasks().get(0);
        Task update = new Task();
        update.setTitle("Deploy");
        // The answer carries the id of the stored task.
        assertEquals(task.getId(), tasks.updateTaskWith(task, update).getId());
        assertEquals("Deploy", tasks.getTaskWithoutDecoration(task.getId()).getTitle());
    }

    @Test
    void aRequiredVariableMustHaveAValueToCreateARelease() {
        Release template = template("Template B");
        Release data = release("From B", at("10:00"), at("18:00"));
        data.setVariables(template.getVariables());
        // The template's variables are passed with env still empty, so creation is refused and
        // names the variable.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> editor.createFromTemplate(template.getId(), data));
        assertEquals("Variable ${env} is not provided", e.getMessage());
    }

    @Test
    void aReleaseThatAGateDependsOnIsDeletedAfterTheDependencyIsArchived() {
        Release target = editor.createWithoutTemplate(release("Target", at("08:00"), null));
        Release waiting = editor.createWithoutTemplate(release("Waiting", at("08:00"), null));
        GateTask gate = (GateTask) tasks.create(waiting.getPhases().get(0).getId(), new GateTask());
        Dependency dependency = new Dependency();
        // The dependency's id lies under the gate task, which is where the create command stores
        // it.
        dependency.setId(gate.getId() + "/Dependency1");
        dependency.setTarget(target);
        // The command links the gate in the waiting release to the target release.
        context.getBean(XlrRepository.class).handle(new DependencyCreateCommand(waiting, dependency, Collections.<Variable>emptyList()));

        Release stored = releases.findById(target.getId());
        Release completed = CiCloneHelper.cloneCi(stored);
        // The target is marked completed, which allows it to be deleted.
        completed.setStatus(ReleaseStatus.COMPLETED);
        releases.updateReleaseProperties(stored, completed);
        releases.delete(target.getId());

        assertFalse(releases.exists(target.getId()));
        Dependency archived = ((GateTask) releases.findById(waiting.getId()).getAllTasks().get(0)).getDependencies().get(0);
        // After the target is deleted, the dependency no longer points to a target but keeps its
        // id as the archived target id.
        assertNull(archived.getTarget());
        assertEquals(target.getId(), archived.getArchivedTargetId());
    }
}
