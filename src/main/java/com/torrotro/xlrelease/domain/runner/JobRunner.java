package com.torrotro.xlrelease.domain.runner;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.xlrelease.domain.Configuration;

/**
 * Something that runs jobs for the server.
 */
@Metadata(label = "Job runner", virtual = true)
public abstract class JobRunner extends Configuration {
}
