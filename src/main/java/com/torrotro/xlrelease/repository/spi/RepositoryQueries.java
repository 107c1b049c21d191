/*
 * Combines the configuration item and folder query contracts into one interface.
 */
package com.torrotro.xlrelease.repository.spi;

public interface RepositoryQueries extends CiQueries, FolderQueries {
}
