/*
 * Stores release triggers through XlrRepository commands. Create assigns an id built from the
 * trigger's type under the template id. Create and update both fix up the trigger's variable ids
 * before the command runs, and the command is given those variables. Delete sends only the id.
 */
package com.torrotro.xlrelease.repository;

import com.codahale.metrics.annotation.Timed;
import com.torrotro.xlrelease.domain.ReleaseTrigger;
import com.torrotro.xlrelease.service.CiIdService;
import com.torrotro.xlrelease.variable.VariablePersistenceHelper;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class ReleaseTriggers {

    private CiIdService ciIdService;
    private XlrRepository xlrRepository;

    @Autowired
    public ReleaseTriggers(CiIdService ciIdService, XlrRepository xlrRepository) {
        this.ciIdService = ciIdService;
        this.xlrRepository = xlrRepository;
    }

    @Timed
    public ReleaseTrigger find(String triggerId) {
        return xlrRepository.handle(new ReleaseTriggerGetCommand(triggerId));
    }

    @Timed
    public ReleaseTrigger create(String templateId, ReleaseTrigger releaseTrigger) {
        // The id must be set before updateVariables runs, since the variables take their ids from
        // it.
        String releaseTriggerId = ciIdService.getUniqueId(releaseTrigger.getType(), templateId);

        releaseTrigger.setId(releaseTriggerId);
        updateVariables(releaseTrigger);

        xlrRepository.handle(new ReleaseTriggerCreateCommand(releaseTrigger, releaseTrigger.getVariables()));

        return releaseTrigger;
    }

    @Timed
    public void update(ReleaseTrigger releaseTrigger) {
        updateVariables(releaseTrigger);

        xlrRepository.handle(new ReleaseTriggerUpdateCommand(releaseTrigger, releaseTrigger.getVariables()));
    }

    @Timed
    public void delete(String triggerId) {
        xlrRepository.handle(new ReleaseTriggerDeleteCommand(triggerId));
    }

    /**
     * Uses the trigger's own id as the parent of its variables.
     */
    private void updateVariables(ReleaseTrigger releaseTrigger) {
        VariablePersistenceHelper.fixUpVariableIds(releaseTrigger.getId(), releaseTrigger.getVariables(), ciIdService);
    }
}
