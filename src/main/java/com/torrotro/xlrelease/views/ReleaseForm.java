/*
 * Collects release-creation input through setters and turns it into a new Release in toRelease.
 * Title and dates are copied as they are, the owner is reduced to its user name, the tags are
 * copied into a new list, and each given variable is rebuilt as a string variable.
 */
package com.torrotro.xlrelease.views;

import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.variables.Variable;
import com.torrotro.xlrelease.variable.VariableHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * What a client gives to create a release: title, owner, dates, tags and variable values.
 */
public class ReleaseForm {

    private String title;
    private UserView owner;
    private Date scheduledStartDate;
    private Date dueDate;
    private List<String> tags = new ArrayList<>();
    private List<VariableView> variables = new ArrayList<>();

    public Release toRelease() {
        Release release = new Release();
        release.setTitle(title);
        // A missing owner leaves the release without one instead of failing on username().
        release.setOwner(owner == null ? null : owner.username());
        release.setScheduledStartDate(scheduledStartDate);
        release.setDueDate(dueDate);
        // The copy keeps later changes to this form's tag list from reaching the release.
        release.setTags(new ArrayList<>(tags));
        List<Variable> values = new ArrayList<>();
        for (VariableView view : variables) {
            // The key is passed through withoutVariableSyntax before the string variable is made,
            // and the view's value is set untyped whatever its Java type.
            Variable variable = VariableHelper.newStringVariable(VariableHelper.withoutVariableSyntax(view.key()));
            variable.setUntypedValue(view.value());
            values.add(variable);
        }
        release.setVariables(values);
        return release;
    }

    public void setTitle(String title) { this.title = title; }
    public void setOwner(UserView owner) { this.owner = owner; }
    public void setScheduledStartDate(Date scheduledStartDate) { this.scheduledStartDate = scheduledStartDate; }
    public void setDueDate(Date dueDate) { this.dueDate = dueDate; }
    /**
     * A null tag list becomes an empty one, so toRelease always has a list to copy.
     */
    public void setTags(List<String> tags) { this.tags = tags == null ? new ArrayList<>() : tags; }
    public void setVariables(List<VariableView> variables) { this.variables = variables; }
}
