/*
 * Exposes repository reads and exports under /repository on top of RepositoryResource, adding a
 * view-permission check for release IDs and a per-request depth setting. Tree endpoints first
 * store the requested level in RequestLocal under LEVEL, then call the plain read methods, so the
 * level travels as request state rather than as an argument. Export builds a list of IDs, either
 * below every named root or below a single CI, by walking directories depth-first with the
 * inherited query. It then batch-reads those IDs and erases tokens from each result.
 */
package com.torrotro.deployit.plumbing;

import com.google.common.collect.Lists;
import com.torrotro.deployit.core.rest.api.RepositoryResource;
import com.torrotro.deployit.engine.api.RoleService;
import com.torrotro.deployit.engine.api.dto.ConfigurationItemId;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.deployit.repository.WorkDirFactory;
import com.torrotro.deployit.repository.core.Directory;
import com.torrotro.deployit.repository.internal.Root;
import com.torrotro.deployit.service.validation.Validator;
import com.torrotro.xlrelease.repository.CiHelper;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.security.PermissionChecker;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@Path("/repository")
@Consumes({"application/json", "application/xml"})
@Produces({"application/json", "application/xml"})
public class ExtendedRepositoryService extends RepositoryResource {
    // Serves both as the query-parameter name and as the RequestLocal key the level is stored
    // under.
    private static final String LEVEL = "level";
    // ROOT and DIRECTORY are the only types addNested queries for children.
    private static final Type ROOT = Type.valueOf(Root.class);
    private static final Type DIRECTORY = Type.valueOf(Directory.class);

    private RepositoryService repositoryService;
    private PermissionChecker permissionChecker;

    @Autowired
    public ExtendedRepositoryService(RepositoryService repositoryService,
                                     Validator validator,
                                     RoleService roleService,
                                     WorkDirFactory workDirFactory,
                                     PermissionChecker permissionChecker) {
        super(repositoryService, validator, roleService, workDirFactory);
        this.repositoryService = repositoryService;
        this.permissionChecker = permissionChecker;
    }

    // Release IDs skip the inherited read: the view permission is checked before the CI is read
    // straight from the repository service, and every other ID goes to the superclass.
    @Override
    public ConfigurationItem read(String id) {
        if (Ids.isReleaseId(id)) {
            permissionChecker.checkView(id);
            return repositoryService.read(id);
        } else {
            return super.read(id);
        }
    }

    // Each ID is read on its own, so a RuntimeException for one ID is logged and that ID skipped
    // while the rest still load. The result keeps input order minus failures, and is then narrowed
    // to CIs the caller may view.
    public List<ConfigurationItem> read(List<String> ids) {
        List<ConfigurationItem> configurationItems = Lists.newArrayList();
        for (String id : ids) {
            try {
                configurationItems.add(repositoryService.read(id, 1));
            } catch (RuntimeException re) {
                logger.error("Could not read configuration item [{}]", id);
                logger.error("Exception was: ", re);
            }
        }
        return permissionChecker.filterViewables(configurationItems);
    }

    // The ID pattern spans slashes, so tree/Applications/Dir1 binds ID to "Applications/Dir1".
    @GET
    @Path("tree/{ID:.*?}")
    public ConfigurationItem read(@PathParam("ID") String id,
                                  @QueryParam(LEVEL) Integer level) {
        // Must run before read(id) so the level is in place for this request; null becomes
        // Integer.MAX_VALUE.
        setCiRefsFromLevel(level);
        return read(id);
    }

    @POST
    @Path("tree")
    public List<ConfigurationItem> read(List<String> ids, @QueryParam(LEVEL) Integer level) {
        setCiRefsFromLevel(level);
        return read(ids);
    }


    @GET
    @Path("export")
    public List<ConfigurationItem> export() {
        return export(listAllIds());
    }

    @GET
    @Path("export/{ID:.*?}")
    public List<ConfigurationItem> export(@PathParam("ID") String id) {
        // Goes through the overridden read, so release IDs get the view check, and the loaded type
        // decides whether children are collected.
        ConfigurationItem ci = read(id);

        ConfigurationItemId typedId = toId(ci);
        List<ConfigurationItemId> ids = Lists.newArrayList(typedId);
        // addNested returns at once unless the CI is a root or directory, so a plain CI exports
        // alone.
        addNested(typedId, ids);
        return export(ids);
    }

    private List<ConfigurationItem> export(List<ConfigurationItemId> ids) {
        // A null level stores Integer.MAX_VALUE, and the batch read drops unreadable and
        // non-viewable CIs.
        List<ConfigurationItem> cis = read(toString(ids), null);
        cis.forEach(CiHelper::eraseTokens); // Erase tokens from the exported CIs
        return cis;
    }

    private List<ConfigurationItemId> listAllIds() {
        List<ConfigurationItemId> ids = Lists.newArrayList();
        for (Metadata.ConfigurationItemRoot root : Metadata.ConfigurationItemRoot.values()) {
            // Roots without a node name are skipped; root IDs themselves are not added, only what
            // lies below them.
            if (root.getRootNodeName() != null) {
                addNested(new ConfigurationItemId(root.getRootNodeName(), ROOT), ids);
            }
        }
        return ids;
    }

    // Appends children depth-first, each child before its own descendants; for a root holding Dir1
    // with App1 inside, the list gains Dir1 then App1. The parent itself is never added here.
    private void addNested(ConfigurationItemId parent, List<ConfigurationItemId> foundIds) {
        if (!parent.getType().equals(ROOT) && !parent.getType().equals(DIRECTORY)) {
            return;
        }
        List<ConfigurationItemId> children = query(null, parent.getId(), null, null, null, null, 0L, -1L);
        for (ConfigurationItemId child : children) {
            foundIds.add(child);
            // Only directories are descended into, so children of any other type are listed but
            // not expanded.
            if (child.getType().equals(DIRECTORY))
                addNested(child, foundIds);
        }

    }

    // Keeps the IDs in the same order and drops their types.
    private static List<String> toString(List<ConfigurationItemId> cis) {
        List<String> ids = new ArrayList<>();
        for (ConfigurationItemId ci : cis) {
            ids.add(ci.getId());
        }
        return ids;
    }


    private static final Logger logger = LoggerFactory.getLogger(ExtendedRepositoryService.class);

    public void setCiRefsFromLevel(Integer level) {
        level = Optional.ofNullable(level).orElse(Integer.MAX_VALUE);
        // Overwrites any level stored earlier in the same request.
        RequestLocal.getMap().put(LEVEL, level);
    }

    private static ConfigurationItemId toId(ConfigurationItem ci) {
        return new ConfigurationItemId(ci.getId(), ci.getType());
    }

}
