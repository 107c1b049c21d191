package com.torrotro.xlrelease.repository

/**
 * One page of a search: the page number (from 0), the results per page and the depth to which each
 * result is read.
 */
case class Page(page: Long, resultsPerPage: Long, depth: Integer)
