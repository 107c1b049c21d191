package com.torrotro.xlrelease.views;

/**
 * A shared configuration as the client sees it.
 */
public class ConfigurationView extends BaseConfigurationView {
}
