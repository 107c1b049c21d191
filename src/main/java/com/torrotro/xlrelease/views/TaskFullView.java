package com.torrotro.xlrelease.views;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A task as the client sees and edits it: its id, type and title and, for a plugin task, the type
 * of its configuration (shown under a group and a name), its input and output values, and its
 * status line.
 */
public class TaskFullView {

    private String id;
    private String type;
    private String title;
    private String scriptDefinitionType;
    private String typeDisplayGroup;
    private String typeDisplayName;
    private String statusLine;
    private Map<String, Object> inputProperties = new LinkedHashMap<>();
    private Map<String, Object> outputProperties = new LinkedHashMap<>();

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getScriptDefinitionType() { return scriptDefinitionType; }
    public void setScriptDefinitionType(String scriptDefinitionType) { this.scriptDefinitionType = scriptDefinitionType; }
    public String getTypeDisplayGroup() { return typeDisplayGroup; }
    public void setTypeDisplayGroup(String typeDisplayGroup) { this.typeDisplayGroup = typeDisplayGroup; }
    public String getTypeDisplayName() { return typeDisplayName; }
    public void setTypeDisplayName(String typeDisplayName) { this.typeDisplayName = typeDisplayName; }
    public String getStatusLine() { return statusLine; }
    public void setStatusLine(String statusLine) { this.statusLine = statusLine; }
    public Map<String, Object> getInputProperties() { return inputProperties; }
    public Map<String, Object> getOutputProperties() { return outputProperties; }
}
