package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

import java.util.Date;

/**
 * A comment on a task.
 */
@Metadata(label = "Comment")
public class Comment extends BaseConfigurationItem {

    @Property(required = false)
    private String text;

    @Property(required = false)
    private String author;

    @Property(required = false)
    private Date date;

    @Property(required = false, asContainment = true)
    private Task task;

    public String getText() { return text; }
    public void setText(String text) { this.text = text; }
    public String getAuthor() { return author; }
    public void setAuthor(String author) { this.author = author; }
    public Date getDate() { return date; }
    public void setDate(Date date) { this.date = date; }
    public Task getTask() { return task; }
}
