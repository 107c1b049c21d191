/*
 * Pairs one variable key with the places that use it. The list starts empty, and callers add usage
 * points through the live collection the getter returns.
 */
package com.torrotro.xlrelease.domain.variables.reference;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The places where one variable key is used.
 */
public class VariableReference {

    private final String key;
    private final Collection<UsagePoint> usagePoints = new ArrayList<>();

    public VariableReference(String key) {
        this.key = key;
    }

    public String getKey() { return key; }
    public Collection<UsagePoint> getUsagePoints() { return usagePoints; }
}
