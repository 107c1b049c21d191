/*
 * Stand-in for the platform's component version, which cannot be had: "4.0.2", "4.0-beta-5",
 * "4.7.0#4" (the fourth step of 4.7.0). A version with a qualifier comes before the one without.
 */
package com.torrotro.deployit.server.api.upgrade;

import java.util.Objects;

public final class Version implements Comparable<Version> {

    private final String component;
    private final String version;
    private final int[] numbers = new int[3];
    private final String qualifier;
    private final int step;

    private Version(String component, String version) {
        this.component = component;
        this.version = version;
        String[] withStep = version.split("#", 2);
        this.step = withStep.length > 1 ? Integer.parseInt(withStep[1]) : 0;
        String[] withQualifier = withStep[0].split("-", 2);
        this.qualifier = withQualifier.length > 1 ? withQualifier[1] : null;
        String[] parts = withQualifier[0].split("\\.");
        for (int i = 0; i < Math.min(parts.length, numbers.length); i++) {
            numbers[i] = Integer.parseInt(parts[i]);
        }
    }

    public static Version valueOf(String component, String version) {
        return new Version(component, version);
    }

    public String getComponent() {
        return component;
    }

    public String getVersion() {
        return version;
    }

    @Override
    public int compareTo(Version other) {
        for (int i = 0; i < numbers.length; i++) {
            if (numbers[i] != other.numbers[i]) {
                return Integer.compare(numbers[i], other.numbers[i]);
            }
        }
        if (!Objects.equals(qualifier, other.qualifier)) {
            if (qualifier == null || other.qualifier == null) {
                return qualifier == null ? 1 : -1;
            }
            return qualifier.compareTo(other.qualifier);
        }
        return Integer.compare(step, other.step);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Version other && component.equals(other.component) && compareTo(other) == 0;
    }

    @Override
    public int hashCode() {
        return Objects.hash(component, numbers[0], numbers[1], numbers[2], qualifier, step);
    }

    @Override
    public String toString() {
        return component + " " + version;
    }
}
