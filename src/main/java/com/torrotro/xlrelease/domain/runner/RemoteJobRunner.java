/*
 * Settings of one job runner on another machine: its name, whether it is enabled, its version, its
 * capability names, three optional numbers, free-form metadata and a link to the shared registry
 * settings. Every field here has only a getter, so values come in through the property framework
 * and not through Java setters.
 */
package com.torrotro.xlrelease.domain.runner;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A runner on another machine that takes jobs from the server.
 */
@Metadata(label = "Remote job runner")
public class RemoteJobRunner extends JobRunner {

    @Property(required = false)
    private String runnerName;

    /**
     * The "true" default is declared for the property framework; the Java field has no
     * initializer, so an instance built with new starts out false.
     */
    @Property(required = false, defaultValue = "true")
    private boolean enabled;

    @Property(required = false)
    private String version;

    /**
     * Starts empty, so a new instance never returns null here.
     */
    @Property(required = false)
    private Set<String> capabilities = new HashSet<>();

    /**
     * These three are boxed Integers, so null means unset; unboxing one to int without a null
     * check throws NullPointerException.
     */
    @Property(required = false)
    private Integer capacity;

    @Property(required = false)
    private Integer evictionTime;

    @Property(required = false)
    private Integer idleTimeToLive;

    @Property(required = false)
    private Map<String, String> metadata = new HashMap<>();

    /**
     * Unlike the contained lists elsewhere, this is declared without asContainment, so it points
     * at a settings item rather than owning one.
     */
    @Property(required = false)
    private RemoteRunnerRegistrySettings registrySettings;

    public String getRunnerName() { return runnerName; }
    public boolean isEnabled() { return enabled; }
    public String getVersion() { return version; }
    public Set<String> getCapabilities() { return capabilities; }
    public Integer getCapacity() { return capacity; }
    public Integer getEvictionTime() { return evictionTime; }
    public Integer getIdleTimeToLive() { return idleTimeToLive; }
    public Map<String, String> getMetadata() { return metadata; }
    public RemoteRunnerRegistrySettings getRegistrySettings() { return registrySettings; }
}
