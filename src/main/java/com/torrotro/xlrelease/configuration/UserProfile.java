/*
 * Keeps canonicalId in step with the id by overriding setId, which the four-argument constructor
 * also goes through. The other fields are plain properties with getters and setters. canonicalId
 * has no setter of its own.
 */
package com.torrotro.xlrelease.configuration;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

/**
 * The profile of a user: stored under Configuration/Users/&lt;username&gt;, with the lower-cased
 * username as its canonical id.
 */
@Metadata(label = "User profile", root = Metadata.ConfigurationItemRoot.CONFIGURATION)
public class UserProfile extends BaseConfigurationItem {

    @Property(required = false)
    private String canonicalId;

    @Property(required = false)
    private String email;

    @Property(required = false)
    private String fullName;

    /**
     * A UserProfile built with new UserProfile() starts with false, the Java default. The true
     * default lives only in the property metadata.
     */
    @Property(required = false, defaultValue = "true")
    private boolean loginAllowed;

    @Property(required = false)
    private String dateFormat;

    @Property(required = false)
    private String timeFormat;

    @Property(required = false)
    private Integer firstDayOfWeek;

    public UserProfile() {
    }

    public UserProfile(String id, String email, String fullName, boolean loginAllowed) {
        // setId runs through the override below, so canonicalId is set here too.
        setId(id);
        this.email = email;
        this.fullName = fullName;
        this.loginAllowed = loginAllowed;
    }

    @Override
    public void setId(String id) {
        // super.setId must come first because getName reads the new id. A null id would make
        // getName throw, so null clears canonicalId instead. Example: Configuration/Users/Admin
        // gives canonicalId admin.
        super.setId(id);
        this.canonicalId = id == null ? null : getName().toLowerCase();
    }

    /** The username: the last segment of the id. */
    public String getName() {
        // lastIndexOf returns -1 when there is no slash, so an id without one is returned whole.
        // The id must not be null.
        return id.substring(id.lastIndexOf('/') + 1);
    }

    /**
     * There is no setter, so canonicalId changes only through setId.
     */
    public String getCanonicalId() { return canonicalId; }
    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }
    public String getFullName() { return fullName; }
    public void setFullName(String fullName) { this.fullName = fullName; }
    public boolean isLoginAllowed() { return loginAllowed; }
    public void setLoginAllowed(boolean loginAllowed) { this.loginAllowed = loginAllowed; }
    public String getDateFormat() { return dateFormat; }
    public void setDateFormat(String dateFormat) { this.dateFormat = dateFormat; }
    public String getTimeFormat() { return timeFormat; }
    public void setTimeFormat(String timeFormat) { this.timeFormat = timeFormat; }
    public Integer getFirstDayOfWeek() { return firstDayOfWeek; }
    public void setFirstDayOfWeek(Integer firstDayOfWeek) { this.firstDayOfWeek = firstDayOfWeek; }
}
