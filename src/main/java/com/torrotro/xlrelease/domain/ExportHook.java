package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.udm.Metadata;

/**
 * A configuration that exports finished releases somewhere; it has no connection test.
 */
@Metadata(label = "Export hook", virtual = true)
public abstract class ExportHook extends Configuration {
}
