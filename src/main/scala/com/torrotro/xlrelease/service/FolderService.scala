package com.torrotro.xlrelease.service

import com.torrotro.deployit.plugin.api.reflect.Type
import com.torrotro.deployit.repository.RepositoryService
import com.torrotro.xlrelease.domain.folder.Folder
import com.torrotro.xlrelease.repository.{Ids, ReleaseMoveCommand, Teams, XlrRepository}
import org.springframework.stereotype.Service

/**
 * The folders of templates and releases.
 */
@Service
class FolderService(repositoryService: RepositoryService, xlrRepository: XlrRepository, teams: Teams, ciIdService: CiIdService) {

  def exists(folderId: String): Boolean = repositoryService.exists(folderId)

  /** Stores the folder under the parent, with a new id there unless it has one. */
  def create(parentId: String, folder: Folder): Folder = {
    if (folder.getId == null) folder.setId(ciIdService.getUniqueId(Type.valueOf(classOf[Folder]), parentId))
    repositoryService.create(folder)
    folder
  }

  /**
   * Moves the template into the folder, where it keeps its name; returns its new id. With moveTeams
   * false its teams stay behind and are removed, for the caller to store those it wants.
   */
  def moveTemplate(folderId: String, templateId: String, moveTeams: Boolean = true): String = {
    val newId = s"$folderId/${Ids.getName(templateId)}"
    if (!moveTeams) teams.deleteTeamsFromPlatform(templateId)
    xlrRepository.handle(ReleaseMoveCommand(templateId, newId))
    newId
  }
}
