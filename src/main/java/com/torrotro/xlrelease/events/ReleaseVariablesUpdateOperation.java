package com.torrotro.xlrelease.events;

import com.torrotro.xlrelease.domain.events.XLReleaseEvent;
import com.torrotro.xlrelease.domain.variables.Variable;

import java.util.List;

/**
 * The variables of a release got new values (original and updated); published once the release is
 * stored.
 */
public record ReleaseVariablesUpdateOperation(List<Variable> original, List<Variable> updated, boolean notifyUsers) implements XLReleaseEvent {
}
