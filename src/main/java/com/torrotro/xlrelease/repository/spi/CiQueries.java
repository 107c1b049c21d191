/*
 * Supplies a repository uniqueness query template for a given configuration item type.
 */
package com.torrotro.xlrelease.repository.spi;

import com.torrotro.deployit.repository.QueryTemplate;

public interface CiQueries {

    QueryTemplate isUniqueInRepositoryQuery(String type);

}
