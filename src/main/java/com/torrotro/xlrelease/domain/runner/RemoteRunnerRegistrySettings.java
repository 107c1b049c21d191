package com.torrotro.xlrelease.domain.runner;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.xlrelease.domain.Configuration;

/**
 * The registry settings that remote runners share.
 */
@Metadata(label = "Remote runner registry settings")
public class RemoteRunnerRegistrySettings extends Configuration {
}
