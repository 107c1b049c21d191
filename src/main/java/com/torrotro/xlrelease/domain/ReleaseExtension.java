package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

/**
 * Data that a feature keeps beside a release, under the release's id; each kind extends it.
 */
public abstract class ReleaseExtension extends BaseConfigurationItem {
}
