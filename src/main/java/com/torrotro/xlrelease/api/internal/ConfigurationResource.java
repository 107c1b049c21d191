/*
 * REST resource under /configurations that lists, creates, reads, updates, deletes and tests
 * configuration instances. Incoming ConfigurationView objects are turned into domain Configuration
 * objects by ConfigurationViewConverter, stored through Configurations, and converted back for the
 * response. Status and script checks convert the view without storing it and ask
 * ConfigurationStatusService. Every method except the descriptor listing and the anonymized
 * listing requires ADMIN before doing any work.
 */
package com.torrotro.xlrelease.api.internal;

import com.codahale.metrics.annotation.Timed;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plumbing.id.IdParam;
import com.torrotro.xlrelease.domain.Configuration;
import com.torrotro.xlrelease.domain.ExportHook;
import com.torrotro.xlrelease.repository.Configurations;
import com.torrotro.xlrelease.security.PermissionChecker;
import com.torrotro.xlrelease.service.ConfigurationStatusService;
import com.torrotro.xlrelease.views.ConfigurationStatusResponse;
import com.torrotro.xlrelease.views.ConfigurationView;
import com.torrotro.xlrelease.views.converters.ConfigurationViewConverter;

import java.util.List;
import java.util.stream.Collectors;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.ext.Providers;

import org.jboss.resteasy.core.ResteasyContext;
import org.jboss.resteasy.spi.ResteasyProviderFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

import static com.torrotro.deployit.plumbing.id.IdType.CONFIGURATION;
import static com.torrotro.deployit.security.permission.PlatformPermissions.ADMIN;

@Path("/configurations")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
@Controller
public class ConfigurationResource {
    private Configurations configurations;
    private PermissionChecker permissions;
    private ConfigurationViewConverter configurationViewConverter;
    private ConfigurationStatusService configurationStatusService;

    @Autowired
    public ConfigurationResource(Configurations configurations, PermissionChecker permissions,
                                 ConfigurationViewConverter configurationViewConverter,
                                 ConfigurationStatusService configurationStatusService) {
        this.configurations = configurations;
        this.permissions = permissions;
        this.configurationStatusService = configurationStatusService;
        this.configurationViewConverter = configurationViewConverter;
    }

    /**
     * No permission check is made here.
     */
    @GET
    @Timed
    @Path("descriptors")
    public List<Descriptor> getConfigurationDescriptors() {
        return configurations.findAllConfigurationDescriptors();
    }

    @GET
    public List<ConfigurationView> getConfigurationInstances(@QueryParam("anonymized") boolean anonymized) {
        if (anonymized) {
            return configurations.findAll().stream().map(configurationViewConverter::toAnonymizedView).collect(Collectors.toList());
        } else {
            permissions.check(ADMIN);
            return configurations.findAll().stream().map(configurationViewConverter::toView).collect(Collectors.toList());
        }
    }

    @POST
    public ConfigurationView addConfigurationInstance(ConfigurationView configurationView) {
        permissions.check(ADMIN);
        Configuration configuration = configurations.create(configurationViewConverter.fromView(configurationView));
        // The response is built from what create returns, not from the submitted view.
        return configurationViewConverter.toView(configuration);
    }

    @GET
    @Timed
    @Path("{configurationInstanceId:((?!descriptors).)*}")
    public ConfigurationView getConfigurationInstance(@IdParam(CONFIGURATION) @PathParam("configurationInstanceId") String configurationInstanceId) {
        permissions.check(ADMIN);
        Configuration configuration = configurations.findById(configurationInstanceId);
        return configurationViewConverter.toView(configuration);
    }

    @PUT
    @Timed
    @Path("{configurationInstanceId:((?!descriptors).)*}")
    public ConfigurationView updateConfigurationInstance(@IdParam(CONFIGURATION) @PathParam("configurationInstanceId") String configurationInstanceId, ConfigurationView configurationView) {
        permissions.check(ADMIN);
        Configuration configuration = configurations.updateWith(configurationInstanceId, configurationViewConverter.fromView(configurationView));
        return configurationViewConverter.toView(configuration);
    }

    @DELETE
    @Timed
    @Path("{configurationInstanceId}")
    public void deleteConfigurationInstance(@IdParam(CONFIGURATION) @PathParam("configurationInstanceId") String configurationInstanceId) {
        permissions.check(ADMIN);
        configurations.delete(configurationInstanceId);
    }

    @Timed
    @Path("status")
    @POST
    public ConfigurationStatusResponse checkConnection(ConfigurationView configurationView) {
        permissions.check(ADMIN);
        // The configuration is only converted, never stored, so an unsaved form can be tested.
        Configuration configuration = configurationViewConverter.fromView(configurationView);
        ConfigurationStatusResponse response = configurationStatusService.checkStatus(configuration);
        // Put the RESTEasy Providers back into the context data map when it is empty
        fixRestEasyProviders();
        return response;
    }

    @Timed
    @Path("hasScript")
    @POST
    public Boolean hasScript(ConfigurationView configurationView) {
        permissions.check(ADMIN);
        Configuration configuration = configurationViewConverter.fromView(configurationView);
        // ExportHook configurations always yield false, and the status service is not called for
        // them.
        return !(configuration instanceof ExportHook) && configurationStatusService.hasScript(configuration);
    }

    private void fixRestEasyProviders() {
        // Providers are only added when the whole map is empty; a non-empty map lacking them is
        // left as it is, and each fix creates a new provider factory.
        if (ResteasyContext.getContextDataMap().isEmpty()) {
            ResteasyContext.getContextDataMap().put(Providers.class, ResteasyProviderFactory.newInstance());
        }
    }

}
