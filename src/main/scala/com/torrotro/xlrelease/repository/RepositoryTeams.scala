/*
 * Manages release teams as stored children of the release in the repository. New ids come from
 * CiIdService under the release id. saveTeamsToPlatform reconciles a full list with what is
 * stored, and the decorate methods load the stored teams onto a Release. Effective teams are
 * simply the stored teams, so getEffectiveTeams and getStoredTeams return the same list.
 */
package com.torrotro.xlrelease.repository

import java.util
import java.util.Optional

import com.torrotro.deployit.plugin.api.reflect.Type
import com.torrotro.deployit.repository.{RepositoryService, SearchParameters}
import com.torrotro.xlrelease.domain.{Release, Team}
import com.torrotro.xlrelease.service.CiIdService
import org.springframework.stereotype.Component

import scala.jdk.CollectionConverters._

/**
 * The teams of releases and templates, stored as their children. The effective teams of a release
 * are its stored teams, for no other teams (of folders) exist yet.
 */
@Component
class RepositoryTeams(repositoryService: RepositoryService, ciIdService: CiIdService) extends Teams {

  private val teamType = Type.valueOf(classOf[Team])

  override def create(releaseId: String, team: Team): Team = {
    team.setId(ciIdService.getUniqueId(teamType, releaseId))
    repositoryService.create(team)
    team
  }

  override def delete(teamId: String): Unit = repositoryService.delete(teamId)

  override def update(team: Team): Team = {
    repositoryService.update(team)
    team
  }

  override def saveTeamsToPlatform(release: Release): util.List[Team] = saveTeamsToPlatform(release.getId, release.getTeams)

  /** Stores the teams as those of the release: a team without an id there gets one, a stored team not in the list goes. */
  override def saveTeamsToPlatform(releaseId: String, teams: util.List[Team]): util.List[Team] = {
    // A team whose parent id is another release gets a fresh id, so saving creates a new child of
    // this release and leaves the other release's team alone.
    teams.forEach(team => if (team.getId == null || Ids.getParentId(team.getId) != releaseId) team.setId(ciIdService.getUniqueId(teamType, releaseId)))
    val kept = teams.asScala.map(_.getId).toSet
    getStoredTeams(releaseId).asScala.filterNot(team => kept(team.getId)).foreach(team => delete(team.getId))
    // This runs after the deletions; an empty list writes nothing, so every stored team is just
    // deleted.
    if (!teams.isEmpty) repositoryService.createOrUpdate(teams.asScala.toSeq: _*)
    teams
  }

  override def deleteTeamsFromPlatform(releaseId: String): Unit = getStoredTeams(releaseId).forEach(team => delete(team.getId))

  override def getStoredTeams(releaseId: String): util.List[Team] =
    // A release that is not stored yet has no teams, so an empty list is returned without
    // searching.
    if (!repositoryService.exists(releaseId)) new util.ArrayList[Team]()
    else new util.ArrayList[Team](repositoryService.listEntities[Team](new SearchParameters().setType(teamType).setParent(releaseId).setDepth(0)))

  /**
   * Replaces the release's in-memory teams with those in the store.
   */
  override def decorateWithStoredTeams(release: Release): Unit = release.setTeams(getStoredTeams(release.getId))

  override def getEffectiveTeams(release: Release): util.List[Team] = getEffectiveTeams(release.getId)

  override def getEffectiveTeams(releaseId: String): util.List[Team] = getStoredTeams(releaseId)

  override def decorateWithEffectiveTeams(release: Release): Unit = release.setTeams(getEffectiveTeams(release))

  override def decorateWithEffectiveTeams(releases: util.Collection[Release]): Unit = releases.forEach(release => decorateWithEffectiveTeams(release))

  override def findTeamByName(releaseId: String, name: String): Optional[Team] =
    // Names must match exactly; the first stored team with that name is returned, and no match
    // gives an empty Optional.
    Optional.ofNullable(getStoredTeams(releaseId).asScala.find(_.getTeamName == name).orNull)

  override def findTeamsByNames(releaseId: String, names: util.Collection[String]): util.List[Team] =
    getStoredTeams(releaseId).asScala.filter(team => names.contains(team.getTeamName)).asJava
}
