/*
 * Manages the dependencies held by gate tasks: creating, retargeting, deleting and listing them.
 * Each write changes the in-memory gate or dependency and rescans the owning release for new
 * variables. It then hands one command to XlrRepository and publishes an event only after that. A
 * target string containing variables is stored as text with no lookup; any other string is loaded
 * as a plan item. Dependency ids are generated under the gate id, which update() relies on when it
 * recovers the gate with Ids.getParentId.
 */
package com.torrotro.xlrelease.repository;

import com.codahale.metrics.annotation.Timed;
import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlrelease.builder.DependencyBuilder;
import com.torrotro.xlrelease.domain.Dependency;
import com.torrotro.xlrelease.domain.GateTask;
import com.torrotro.xlrelease.domain.PlanItem;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.events.DependencyCreatedEvent;
import com.torrotro.xlrelease.domain.events.DependencyDeletedEvent;
import com.torrotro.xlrelease.domain.events.DependencyUpdatedEvent;
import com.torrotro.xlrelease.domain.variables.Variable;
import com.torrotro.xlrelease.events.XLReleaseEventBus;
import com.torrotro.xlrelease.service.CiIdService;
import com.torrotro.xlrelease.variable.VariableHelper;
import com.torrotro.xlrelease.variable.VariablePersistenceHelper;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class Dependencies {
    private XlrRepository xlrRepository;
    private XlrQueries xlrQueries;
    private Tasks tasks;
    private CiIdService ciIdService;
    private XLReleaseEventBus eventBus;

    @Autowired
    public Dependencies(XlrRepository xlrRepository, XlrQueries xlrQueries, Tasks tasks, CiIdService ciIdService, XLReleaseEventBus eventBus) {
        this.xlrRepository = xlrRepository;
        this.xlrQueries = xlrQueries;
        this.tasks = tasks;
        this.ciIdService = ciIdService;
        this.eventBus = eventBus;
    }

    @Timed
    public Dependency create(GateTask gate, String targetIdOrVariable) {
        // The id is derived from the gate's id; update() depends on this to find the gate from a
        // dependency id.
        Dependency dependency = DependencyBuilder.newDependency()
              .withId(ciIdService.getUniqueId(Type.valueOf(Dependency.class), gate.getId()))
              .build();
        // A target containing variables is kept as raw text and nothing is looked up.
        if (VariableHelper.containsVariables(targetIdOrVariable)) {
            dependency.setTargetId(targetIdOrVariable);
        } else {
            // Loads the plan item by id.
            PlanItem target = xlrQueries.query(new PlanItemByIdQuery<>(targetIdOrVariable, Integer.MAX_VALUE));
            dependency.setTarget(target);
        }
        // Links both directions in memory before the variable scan and persistence below.
        gate.addDependency(dependency);
        dependency.setGateTask(gate);
        Release release = gate.getRelease();
        // The release is passed as both arguments. Variables found by the scan, such as one newly
        // referenced by a variable target, go into the same command, so they persist together with
        // the dependency.
        List<Variable> variables = VariablePersistenceHelper.scanAndBuildNewVariables(release, release, ciIdService);

        xlrRepository.handle(new DependencyCreateCommand(release, dependency, variables));

        eventBus.publish(new DependencyCreatedEvent(dependency));
        return dependency;
    }

    @Timed
    public Dependency update(String dependencyId, String targetIdOrVariable) {
        // Recovers the gate from the dependency id, since dependency ids are created under their
        // gate.
        String gateId = Ids.getParentId(dependencyId);
        GateTask gate = tasks.findById(gateId);
        // Searches only the gate's own dependencies; an unknown id throws NotFoundException naming
        // the id.
        Dependency dependency = gate.getDependencies().stream()
              .filter(d -> dependencyId.equals(d.getId()))
              .findFirst()
              .orElseThrow(() -> new NotFoundException(String.format("Dependency with Id '%s' not found.", dependencyId)));

        // Cloned before the check and the mutation so the updated event can carry the pre-change
        // state.
        Dependency original = CiCloneHelper.cloneCi(dependency);

        Checks.checkArgument(!dependency.isDone(), "Dependency has already been resolved and cannot be updated");

        // Clearing the target drops the previously resolved plan item so it does not linger beside
        // the new variable text.
        if (VariableHelper.containsVariables(targetIdOrVariable)) {
            dependency.setTargetId(targetIdOrVariable);
            dependency.setTarget(null);
        } else {
            PlanItem newTarget = xlrQueries.query(new PlanItemByIdQuery<>(targetIdOrVariable, Integer.MAX_VALUE));
            // Both the id and the resolved object are set, keeping them in step.
            dependency.setTargetId(targetIdOrVariable);
            dependency.setTarget(newTarget);
        }

        Release release = gate.getRelease();
        List<Variable> newVariables = VariablePersistenceHelper.scanAndBuildNewVariables(release, release, ciIdService);

        xlrRepository.handle(new DependencyUpdateCommand(release, dependency, newVariables));

        eventBus.publish(new DependencyUpdatedEvent(original, dependency));
        return dependency;
    }

    @Timed
    public void delete(String dependencyId) {
        Dependency dependency = xlrRepository.handle(new DependencyGetCommand(dependencyId));
        GateTask gate = dependency.getGateTask();
        // Allowed when the dependency is not done, or when its gate is still planned; for example,
        // a done dependency on a planned gate can still be deleted.
        Checks.checkArgument(!dependency.isDone() || gate.isPlanned(), "Dependency has already been resolved and cannot be deleted");

        xlrRepository.handle(new DependencyDeleteCommand(dependency));

        eventBus.publish(new DependencyDeletedEvent(dependency));
    }

    @Timed
    public List<Dependency> findByReleaseId(String releaseId, Integer depth) {
        // Page 0 with Long.MAX_VALUE results per page returns all matches in one page; the depth
        // is passed through as given.
        Page page = new Page(0L, Long.MAX_VALUE, depth);
        return xlrQueries.query(new DependencyFindByReleaseId(page, releaseId));
    }
}
