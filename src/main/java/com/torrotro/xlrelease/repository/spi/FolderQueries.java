/*
 * Supplies a query template listing the subfolders of a given parent folder.
 */
package com.torrotro.xlrelease.repository.spi;

import com.torrotro.deployit.repository.QueryTemplate;

public interface FolderQueries {

    QueryTemplate listSubfoldersQuery(String parentFolderId);

}
