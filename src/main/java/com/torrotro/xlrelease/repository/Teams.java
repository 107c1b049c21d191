/*
 * Declares team storage for releases: create, update or delete single teams, save or remove a
 * release's teams on the platform, read stored or effective teams, find teams by name, and
 * decorate releases with either set.
 */
package com.torrotro.xlrelease.repository;

import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Team;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

public interface Teams {
    Team create(String releaseId, Team team);

    void delete(String teamId);

    Team update(Team team);

    List<Team> saveTeamsToPlatform(Release release);

    List<Team> saveTeamsToPlatform(String releaseId, List<Team> teams);

    void deleteTeamsFromPlatform(String releaseId);

    List<Team> getStoredTeams(String releaseId);

    void decorateWithStoredTeams(Release release);

    List<Team> getEffectiveTeams(Release release);

    List<Team> getEffectiveTeams(String releaseId);

    /**
     * Tasks.findById calls this on each loaded task's release.
     */
    void decorateWithEffectiveTeams(Release release);

    void decorateWithEffectiveTeams(Collection<Release> releases);

    Optional<Team> findTeamByName(String releaseId, String name);

    List<Team> findTeamsByNames(String releaseId, Collection<String> names);
}
