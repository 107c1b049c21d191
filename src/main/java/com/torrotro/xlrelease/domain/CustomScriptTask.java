package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;

/**
 * A task that runs a script, whose inputs and outputs its script item holds.
 */
@Metadata(label = "Custom script task")
public class CustomScriptTask extends Task {

    @Property(required = false)
    private PythonScript pythonScript;

    public PythonScript getPythonScript() { return pythonScript; }
    public void setPythonScript(PythonScript pythonScript) { this.pythonScript = pythonScript; }
}
