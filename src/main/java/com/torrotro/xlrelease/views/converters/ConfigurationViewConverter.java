/*
 * Maps shared configurations to ConfigurationView and back through helpers of a base class that is
 * given the repository service. toView fills the view with fillView, and toAnonymizedView copies
 * only the id, the type name and the title. fromView makes a new instance from the view and then
 * fills it with fillItem.
 */
package com.torrotro.xlrelease.views.converters;

import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.xlrelease.domain.Configuration;
import com.torrotro.xlrelease.views.ConfigurationView;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Converts shared configurations to and from their views; an anonymized view shows only what the
 * configuration is (id, type, title).
 */
@Component
public class ConfigurationViewConverter extends BaseConfigurationViewConverter {

    @Autowired
    public ConfigurationViewConverter(RepositoryService repositoryService) {
        super(repositoryService);
    }

    public ConfigurationView toView(Configuration configuration) {
        ConfigurationView view = new ConfigurationView();
        fillView(view, configuration);
        return view;
    }

    /**
     * The properties map is left as the empty map the view starts with, so no property value
     * leaves through this view.
     */
    public ConfigurationView toAnonymizedView(Configuration configuration) {
        ConfigurationView view = new ConfigurationView();
        view.setId(configuration.getId());
        view.setType(configuration.getType().toString());
        view.setTitle(configuration.getTitle());
        return view;
    }

    public Configuration fromView(ConfigurationView view) {
        // The instance is made from the view first, and fillItem then copies the view's values
        // into it.
        Configuration configuration = newInstance(view);
        fillItem(configuration, view);
        return configuration;
    }
}
