/*
 * Adds, edits, reads and removes checklist conditions on gate tasks. Create, update and delete
 * load the gate with a TaskGetCommand and refuse if it is not updatable. Create and update change
 * the in-memory gate and rescan its variables. Each of these writes hands a command to
 * XlrRepository and then publishes an event that names the gate. Condition ids are generated under
 * the gate id, so update and delete recover the gate with Ids.getParentId.
 */
package com.torrotro.xlrelease.repository;

import com.codahale.metrics.annotation.Timed;
import com.google.common.base.Preconditions;
import com.torrotro.xlrelease.domain.GateCondition;
import com.torrotro.xlrelease.domain.GateTask;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.events.GateConditionCreatedEvent;
import com.torrotro.xlrelease.domain.events.GateConditionDeletedEvent;
import com.torrotro.xlrelease.domain.events.GateConditionUpdatedEvent;
import com.torrotro.xlrelease.domain.variables.Variable;
import com.torrotro.xlrelease.events.XLReleaseEventBus;
import com.torrotro.xlrelease.service.CiIdService;
import com.torrotro.xlrelease.variable.VariablePersistenceHelper;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class GateConditions {

    /**
     * Title given by the one-argument create().
     */
    private static final String DEFAULT_TITLE = "New Condition";

    private CiIdService ciIdService;
    private XlrRepository xlrRepository;
    private XLReleaseEventBus eventBus;

    @Autowired
    public GateConditions(XlrRepository xlrRepository, CiIdService ciIdService, XLReleaseEventBus eventBus) {
        this.xlrRepository = xlrRepository;
        this.ciIdService = ciIdService;
        this.eventBus = eventBus;
    }

    @Timed
    public GateCondition create(String parentId) {
        return create(parentId, DEFAULT_TITLE);
    }

    @Timed
    public GateCondition create(String gateId, String text) {
        GateTask gate = xlrRepository.handle(new TaskGetCommand<>(gateId));

        // Preconditions throws IllegalArgumentException with this message when the gate is
        // finished.
        Preconditions.checkArgument(gate.isUpdatable(), "You can't add a condition to a finished gate");
        GateCondition condition = new GateCondition();
        // The id is generated under the gate id; update() and delete() rely on this to find the
        // gate again.
        condition.setId(ciIdService.getUniqueId(condition.getType(), gateId));
        condition.setTitle(text);
        // Added to the gate before the scan so the variable scan sees the new title.
        gate.addCondition(condition);

        List<Variable> variables = updateVariables(gate);

        xlrRepository.handle(new GateConditionCreateCommand(condition, variables));

        eventBus.publish(new GateConditionCreatedEvent(gate, condition));
        return condition;
    }

    @Timed
    public GateCondition findById(String conditionId) {
        return xlrRepository.handle(new GateConditionGetCommand(conditionId));
    }

    @Timed
    public GateCondition update(String conditionId, GateCondition updatedCondition) {
        String gateId = Ids.getParentId(conditionId);
        GateTask gate = xlrRepository.handle(new TaskGetCommand<>(gateId));

        Preconditions.checkArgument(gate.isUpdatable(), "You can't update a condition of a finished gate.");

        // Taken from the loaded gate, then cloned before any change so the event has the old
        // values.
        GateCondition condition = gate.getCondition(conditionId);
        GateCondition originalCondition = CiCloneHelper.cloneCi(condition);
        // Only the checked flag and the title are copied; other fields of updatedCondition are
        // ignored.
        condition.setChecked(updatedCondition.isChecked());
        condition.setTitle(updatedCondition.getTitle());

        List<Variable> variables = updateVariables(gate);

        xlrRepository.handle(new GateConditionUpdateCommand(condition, variables));
        eventBus.publish(new GateConditionUpdatedEvent(gate, originalCondition, condition));
        return condition;
    }

    /**
     * Scans only the gate, not the whole release; new variables are built within the gate's
     * release.
     */
    private List<Variable> updateVariables(GateTask gate) {
        Release release = gate.getRelease();
        return VariablePersistenceHelper.scanAndBuildNewVariables(release, gate, ciIdService);
    }

    @Timed
    public void delete(String conditionId) {
        String gateId = Ids.getParentId(conditionId);
        GateTask gate = xlrRepository.handle(new TaskGetCommand<>(gateId));

        Preconditions.checkArgument(gate.isUpdatable(), "You can't delete a condition from a finished gate");
        // Loaded separately by id; no variable rescan happens on delete.
        GateCondition gateCondition = findById(conditionId);

        xlrRepository.handle(new GateConditionDeleteCommand(gateCondition));

        eventBus.publish(new GateConditionDeletedEvent(gate, gateCondition));
    }
}
