package com.torrotro.xlrelease.api.v1

import com.torrotro.xlrelease.osgi.api.plugins.PluginQueryApi
import org.springframework.stereotype.Component

// The host API services that the server offers to plugins; no operation of theirs is called yet.

@Component class MetadataApiImpl extends MetadataApi

@Component class FolderApiImpl extends FolderApi

@Component class ReleaseApiImpl extends ReleaseApi

@Component class TaskApiImpl extends TaskApi

@Component class PhaseApiImpl extends PhaseApi

@Component class ConfigurationApiImpl extends ConfigurationApi

@Component class TemplateApiImpl extends TemplateApi

@Component class TriggersApiImpl extends TriggersApi

@Component class ActivityLogsApiImpl extends ActivityLogsApi

@Component class PluginQueryApiImpl extends PluginQueryApi
