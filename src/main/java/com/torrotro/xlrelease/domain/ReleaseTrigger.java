package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;
import com.torrotro.xlrelease.domain.variables.Variable;
import com.torrotro.xlrelease.utils.Collectors;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * What makes a template create releases by itself: the title and tags of the releases it creates,
 * its own (script) variables and the values it gives the template's variables. The kinds of
 * trigger extend it.
 */
@Metadata(label = "Release trigger")
public class ReleaseTrigger extends BaseConfigurationItem {

    @Property(required = false)
    private String title;

    @Property(required = false)
    private boolean enabled;

    @Property(required = false)
    private String releaseTitle;

    @Property(required = false)
    private List<String> tags = new ArrayList<>();

    @Property(required = false)
    private String executionId;

    @Property(required = false)
    private PollType pollType = PollType.REPEAT;

    /** Seconds between polls (REPEAT), or a cron expression (CRON). */
    @Property(required = false)
    private String periodicity;

    /** Whether a first poll, which finds no state before it, counts as a change. */
    @Property(required = false)
    private boolean initialFire;

    /** What the last poll of the trigger's script found. */
    @Property(required = false)
    private String triggerState;

    @Property(required = false, asContainment = true)
    private List<Variable> variables = new ArrayList<>();

    @Property(required = false, asContainment = true)
    private List<Variable> templateVariables = new ArrayList<>();

    @Property(required = false, asContainment = true)
    private Release template;

    /** The last segment of the id. */
    public String getName() {
        return id == null ? null : id.substring(id.lastIndexOf('/') + 1);
    }

    /** Forgets the last run, so that the next run starts afresh. */
    public void resetExecutionId() {
        executionId = null;
    }

    public boolean hasExecutionId() {
        return executionId != null;
    }

    /** The values of the trigger's own variables, by key. */
    public Map<String, Object> getScriptVariableValues() {
        return variables.stream().collect(Collectors.toMap(Variable::getKey, Variable::getValue));
    }

    /** Gives the trigger's own variables the values that a run of its script found, by key. */
    public void setScriptVariablesFromResults(Map<String, Object> values) {
        variables.stream().filter(variable -> values.containsKey(variable.getKey()))
                .forEach(variable -> variable.setUntypedValue(values.get(variable.getKey())));
    }

    public void setTriggerStateFromResults(String triggerState) {
        this.triggerState = triggerState;
    }

    /** The values of the trigger's own variables that are no passwords, by key. */
    public Map<String, String> getStringScriptVariableValues() {
        return variables.stream().filter(variable -> !variable.isPassword())
                .collect(Collectors.toMap(Variable::getKey, variable -> variable.getValue() == null ? null : variable.getValue().toString()));
    }

    /** The values that the trigger gives the template's variables that match, by key. */
    public Map<String, Object> getTemplateVariableValues(Predicate<Variable> filter) {
        return templateVariables.stream().filter(filter).collect(Collectors.toMap(Variable::getKey, Variable::getValue));
    }

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public String getReleaseTitle() { return releaseTitle; }
    public List<String> getTags() { return tags; }
    public List<Variable> getVariables() { return variables; }
    public List<Variable> getTemplateVariables() { return templateVariables; }
    public Release getTemplate() { return template; }
    public String getExecutionId() { return executionId; }
    public void setExecutionId(String executionId) { this.executionId = executionId; }
    public PollType getPollType() { return pollType; }
    public String getPeriodicity() { return periodicity; }
    public boolean isInitialFire() { return initialFire; }
    public String getTriggerState() { return triggerState; }
}
