package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.udm.Metadata;

/**
 * A group whose tasks run one after the other.
 */
@Metadata(label = "Sequential group")
public class SequentialGroup extends TaskGroup {
}
