/*
 * Manages the phases of a release. Each operation loads or receives a release and checks status
 * preconditions with Guava's Preconditions. It then edits the release's phase list in memory,
 * hands a command object to XlrRepository to persist it, and publishes a matching event on the
 * event bus. Creation, copying and duplication all give the new phase a fresh id from CiIdService
 * and planned status. The release list is changed before the repository command runs, and the
 * event is published only after that command returns.
 */
package com.torrotro.xlrelease.repository;

import com.codahale.metrics.annotation.Timed;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlrelease.builder.PhaseBuilder;
import com.torrotro.xlrelease.domain.Phase;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.events.PhaseCopiedEvent;
import com.torrotro.xlrelease.domain.events.PhaseCreatedEvent;
import com.torrotro.xlrelease.domain.events.PhaseDeletedEvent;
import com.torrotro.xlrelease.domain.events.PhaseDuplicatedEvent;
import com.torrotro.xlrelease.domain.events.PhaseMovedEvent;
import com.torrotro.xlrelease.domain.events.PhaseUpdatedEvent;
import com.torrotro.xlrelease.domain.status.PhaseStatus;
import com.torrotro.xlrelease.domain.variables.Variable;
import com.torrotro.xlrelease.events.XLReleaseEventBus;
import com.torrotro.xlrelease.service.CiIdService;
import com.torrotro.xlrelease.variable.VariablePersistenceHelper;
import com.torrotro.xlrelease.views.MovementIndexes;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class Phases {

    /**
     * Fallback used when create gets no title, and also when the template phase's title is null.
     */
    private static final String DEFAULT_TITLE = "New Phase";

    private CiIdService ciIdService;
    private XlrRepository xlrRepository;
    private Releases releases;
    private XLReleaseEventBus eventBus;


    @Autowired
    public Phases(CiIdService ciIdService, XlrRepository xlrRepository, Releases releases, XLReleaseEventBus eventBus) {
        this.ciIdService = ciIdService;
        this.xlrRepository = xlrRepository;
        this.releases = releases;
        this.eventBus = eventBus;
    }

    /**
     * Appends a phase with the default title after the last phase of the release.
     */
    @Timed
    public Phase create(String parentId) {
        return create(parentId, DEFAULT_TITLE);
    }

    /**
     * Passes no template and no position, so createInPosition builds a phase carrying only this
     * title and appends it at the end.
     */
    @Timed
    public Phase create(String parentId, String phaseTitle) {
        Release release = releases.findById(parentId);
        return createInPosition(release, phaseTitle, null, null);
    }

    /**
     * The position is checked before anything is built; a null position skips the check and
     * appends. Only title, color, description, due date, planned duration and scheduled start date
     * are read from the template.
     */
    @Timed
    public Phase create(String parentId, Phase phaseTemplate, Integer position) {
        Release release = releases.findById(parentId);
        checkPosition(release, position);
        return createInPosition(release, null, phaseTemplate, position);
    }

    /**
     * Accepts positions 0 through the current phase count, where the count itself means append.
     * Example: with three phases, position 3 passes, but position 1 also needs phase 1 to be
     * planned, so no phase lands in front of an active or done one.
     */
    private void checkPosition(Release release, Integer position) {
        if (position != null) {
            Preconditions.checkArgument(position >= 0 && position <= release.getPhases().size(), "Phase index out of bounds");
            if (position < release.getPhases().size()) {
                Phase phaseAfterPosition = release.getPhases().get(position);
                Preconditions.checkArgument(phaseAfterPosition.isPlanned(), "Can't add a phase before a phase that is active or done");
            }
        }
    }

    private Phase createInPosition(Release release, String title, Phase phaseTemplate, Integer position) {

        // Without a template, a throwaway phase holding just the title is built, so the builder
        // below can read every field from one source.
        Phase releasePhase = phaseTemplate != null ? phaseTemplate :
            PhaseBuilder.newPhase().withTitle(title != null ? title : DEFAULT_TITLE).build();
        // Checked before getUniqueId runs, so no id is requested for a release that can't be
        // updated.
        Preconditions.checkArgument(release.isUpdatable(), "You can't add a phase to finished release");
        // Status is always planned, whatever the template's status is.
        Phase newPhase = PhaseBuilder.newPhase()
            .withId(getUniqueId(release.getId()))
            .withTitle(Optional.ofNullable(releasePhase.getTitle()).orElse(DEFAULT_TITLE))
            .withStatus(PhaseStatus.PLANNED)
            .withColor(releasePhase.getColor())
            .withDescription(releasePhase.getDescription())
            .withDueDate(releasePhase.getDueDate())
            .withPlannedDuration(releasePhase.getPlannedDuration())
            .withScheduledStartDate(releasePhase.getScheduledStartDate())
            .withRelease(release)
            .build();

        // A null position appends at index size.
        release.addPhase(newPhase, position != null ? position : release.getPhases().size());
        // The variables built from the release and the new phase are passed to the create command,
        // so they are stored together with the phase.
        List<Variable> newVariables = VariablePersistenceHelper.scanAndBuildNewVariables(release, newPhase, ciIdService);

        Phase createdPhase = xlrRepository.handle(
            new PhaseCreateCommand(newPhase, release, newVariables)
        );

        // Published with the phase returned by the repository, not the one built above.
        eventBus.publish(new PhaseCreatedEvent(createdPhase));

        return createdPhase;
    }

    /**
     * Phases call this with the release id as the parent.
     */
    @Timed
    public String getUniqueId(String parentId) {
        return ciIdService.getUniqueId(Type.valueOf(Phase.class), parentId);
    }

    @Timed
    public Phase findById(String phaseId) {
        return xlrRepository.handle(new PhaseGetCommand(phaseId));
    }

    @Timed
    public void delete(String phaseId) {
        Phase phase = findById(phaseId);

        // The phase is detached from its release in memory before the delete command runs, and the
        // event still carries the deleted phase.
        Preconditions.checkArgument(phase.isPlanned(), "Only planned phases can be deleted");

        phase.getRelease().deletePhase(phase);

        xlrRepository.handle(new PhaseDeleteCommand(phase));

        eventBus.publish(new PhaseDeletedEvent(phase));
    }

    @Timed
    public Phase update(String phaseId, Phase toUpdate) {

        Phase updated = findById(phaseId);

        Preconditions.checkArgument(
            updated.isUpdatable(),
            "The phase '%s' can't be updated because it has finished.",
            updated.getTitle());

        // A phase that has left planned status may still be edited, as long as its scheduled start
        // date stays the same.
        Preconditions.checkArgument(
            isScheduledStartDateUpdatable(updated, toUpdate),
            "The start date of '%s' can't be updated because this phase has already started.",
            updated.getTitle());

        // Snapshot taken before any setter runs, so the update command and the event get both the
        // old and the new state.
        Phase original = CiCloneHelper.cloneCi(updated);

        // A null title keeps the current one and an empty title is rejected, while description and
        // color are overwritten even with null.
        if (toUpdate.getTitle() != null) {
            Preconditions.checkArgument(!toUpdate.getTitle().isEmpty(), "Phase title is required.");
            updated.setTitle(toUpdate.getTitle());
        }
        updated.setDescription(toUpdate.getDescription());
        updated.setColor(toUpdate.getColor());
        updated.updateDates(toUpdate.getScheduledStartDate(), toUpdate.getDueDate(), toUpdate.getPlannedDuration());

        List<Variable> newVariables = VariablePersistenceHelper.scanAndBuildNewVariables(updated.getRelease(), updated, ciIdService);

        Phase savedPhase = xlrRepository.handle(new PhaseUpdateCommand(original, updated, newVariables));

        eventBus.publish(new PhaseUpdatedEvent(original, savedPhase));

        return savedPhase;
    }

    @Timed
    public Phase copyPhase(Release release, String originPhaseId, int targetPosition) {
        // The target may equal the phase count, which appends; with four phases, 0 to 4 are
        // accepted.
        Preconditions.checkArgument(targetPosition >= 0, "Target position must be greater or equal to 0.");
        Preconditions.checkArgument(targetPosition <= release.getPhases().size(), "Target position must be between 0 and %s.", release.getPhases().size());

        Phase originPhase = findById(originPhaseId);
        Preconditions.checkArgument(originPhase.isUpdatable(), "Cannot copy phase '%s' because it is %s.", originPhase.getTitle(), originPhase.getStatus());

        // Inserting at an index pushes the phase there one place right, so that phase must be
        // updatable and not active; appending moves nothing and skips these checks.
        if (targetPosition < release.getPhases().size()) {
            Phase phaseAtPosition = release.getPhase(targetPosition);
            Preconditions.checkArgument(phaseAtPosition.isUpdatable(), "Can't copy '%s' to targetPosition %s because it will move a " +
                "phase with status %s to the right. A copied phase must be positioned after an ACTIVE phase.", originPhase.getTitle(), targetPosition, phaseAtPosition.getStatus());
            Preconditions.checkArgument(!phaseAtPosition.isActive(), "Can't copy '%s' to targetPosition %s because it will move " +
                "an ACTIVE phase to the right.", originPhase.getTitle(), targetPosition);
        }

        String newPhaseId = getUniqueId(release.getId());
        // The clone is reset to planned, stripped of tokens and rewritten with a fresh id under
        // the release before it gets the " (copy)" suffix.
        Phase newPhase = CiCloneHelper.cloneCi(originPhase);
        newPhase.resetToPlanned();
        CiHelper.eraseTokens(newPhase);
        CiHelper.rewriteWithNewId(newPhase, newPhaseId);
        newPhase.setTitle(newPhase.getTitle()+" (copy)");
        // Inserted directly into the phase list rather than through addPhase as in
        // createInPosition.
        release.getPhases().add(targetPosition, newPhase);

        // No variable scan is done here; the create command gets an empty list.
        Phase savedPhase = xlrRepository.handle(new PhaseCreateCommand(newPhase, release, Collections.emptyList()));

        eventBus.publish(new PhaseCopiedEvent(savedPhase));

        return savedPhase;
    }

    @Timed
    public Phase duplicatePhase(Release release, String originPhaseId) {
        Phase originPhase = findById(originPhaseId);

        Preconditions.checkArgument(originPhase.isUpdatable(), "Can't duplicate phase '%s' because it is %s.",
                originPhase.getTitle(), originPhase.getStatus());

        String newPhaseId = getUniqueId(release.getId());
        Phase duplicatedPhase = CiCloneHelper.cloneCi(originPhase);
        duplicatedPhase.resetToPlanned();
        CiHelper.eraseTokens(duplicatedPhase);
        CiHelper.rewriteWithNewId(duplicatedPhase, newPhaseId);
        release.addBelow(originPhaseId, duplicatedPhase);

        Phase savedDuplicatedPhase = xlrRepository.handle(new PhaseCreateCommand(duplicatedPhase, release, Collections.emptyList()));

        eventBus.publish(new PhaseDuplicatedEvent(savedDuplicatedPhase));

        return savedDuplicatedPhase;
    }

    @Timed
    public Phase movePhase(Release release, MovementIndexes movementIndexes) {

        Phase movedPhase = release.movePhase(movementIndexes.getOriginIndex(), movementIndexes.getTargetIndex());

        Phase savedPhase = xlrRepository.handle(new PhaseMoveCommand(movedPhase));

        eventBus.publish(new PhaseMovedEvent(savedPhase, movementIndexes.getOriginIndex(), movementIndexes.getTargetIndex()));

        return savedPhase;
    }

    /**
     * Guava's Objects.equal treats two nulls as equal, so a started phase with no start date
     * passes when the update leaves it unset.
     */
    private boolean isScheduledStartDateUpdatable(Phase original, Phase updated) {
        return original.isPlanned() || Objects.equal(original.getScheduledStartDate(), updated.getScheduledStartDate());
    }
}
