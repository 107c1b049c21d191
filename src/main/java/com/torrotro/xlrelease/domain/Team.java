package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

import java.util.ArrayList;
import java.util.List;

/**
 * A team of a release or template: its members (user names) and roles get its permissions on it.
 */
@Metadata(label = "Team")
public class Team extends BaseConfigurationItem {

    public static final String TEMPLATE_OWNER_TEAM = "Template Owner";

    @Property(required = false)
    private String teamName;

    @Property(required = false)
    private List<String> members = new ArrayList<>();

    @Property(required = false)
    private List<String> roles = new ArrayList<>();

    @Property(required = false)
    private List<String> permissions = new ArrayList<>();

    @Property(required = false, asContainment = true)
    private Release release;

    /** The teams that every release or template starts with; they keep their names. */
    public boolean isSystemTeam() {
        return Release.ADMIN_TEAM.equals(teamName) || TEMPLATE_OWNER_TEAM.equals(teamName);
    }

    /** Adds the user, unless there is no user name or the user is a member already. */
    public void addMember(String member) {
        if (member != null && !members.contains(member)) {
            members.add(member);
        }
    }

    public String getTeamName() { return teamName; }
    public void setTeamName(String teamName) { this.teamName = teamName; }
    public List<String> getMembers() { return members; }
    public void setMembers(List<String> members) { this.members = new ArrayList<>(members); }
    public List<String> getRoles() { return roles; }
    public void setRoles(List<String> roles) { this.roles = new ArrayList<>(roles); }
    public List<String> getPermissions() { return permissions; }
    public void setPermissions(List<String> permissions) { this.permissions = new ArrayList<>(permissions); }
    public void setRelease(Release release) { this.release = release; }
}
