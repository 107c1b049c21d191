/*
 * Stand-in for the platform's upgrader, which cannot be had. It finds every Upgrade class under
 * com.torrotro, creates each through Spring so that its constructor gets its beans, and runs, in
 * version order, those that are newer than the version that the store records for their component;
 * on a new store, where nothing is recorded, only those that run on a new store. It then records the
 * newest version of each component under Configuration/versions.
 */
package com.torrotro.deployit.server.upgrade;

import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.deployit.repository.core.Directory;
import com.torrotro.deployit.server.api.upgrade.Upgrade;
import com.torrotro.deployit.server.api.upgrade.UpgradeException;
import com.torrotro.deployit.server.api.upgrade.Version;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AssignableTypeFilter;
import org.springframework.stereotype.Component;
import org.springframework.util.ClassUtils;

@Component
public class Upgrader {

    private static final Logger logger = LoggerFactory.getLogger(Upgrader.class);
    static final String VERSIONS = "Configuration/versions";

    private final ApplicationContext context;
    private final RepositoryService repositoryService;

    public Upgrader(ApplicationContext context, RepositoryService repositoryService) {
        this.context = context;
        this.repositoryService = repositoryService;
    }

    public void upgrade() throws UpgradeException {
        List<Upgrade> upgrades = findUpgrades();
        Map<String, Version> newest = new HashMap<>();
        upgrades.forEach(u -> newest.merge(u.upgradeVersion().getComponent(), u.upgradeVersion(), (a, b) -> a.compareTo(b) >= 0 ? a : b));
        Map<String, Version> recorded = new HashMap<>();
        newest.keySet().forEach(component -> {
            if (repositoryService.exists(versionId(component))) {
                ComponentVersion stored = repositoryService.read(versionId(component));
                recorded.put(component, Version.valueOf(component, stored.getVersion()));
            }
        });
        for (Upgrade upgrade : upgrades) {
            Version version = upgrade.upgradeVersion();
            Version from = recorded.get(version.getComponent());
            if (from == null ? upgrade.runsOnNewStore() : version.compareTo(from) > 0) {
                logger.info("Running upgrade {} to {}", upgrade.getClass().getSimpleName(), version);
                if (!upgrade.doUpgrade()) {
                    throw new UpgradeException("Upgrade " + upgrade.getClass().getName() + " to " + version + " did not complete", null);
                }
            }
        }
        if (!repositoryService.exists(VERSIONS)) {
            Directory versions = new Directory();
            versions.setId(VERSIONS);
            repositoryService.create(versions);
        }
        newest.forEach((component, version) -> {
            ComponentVersion record = new ComponentVersion();
            record.setId(versionId(component));
            record.setVersion(version.getVersion());
            repositoryService.createOrUpdate(record);
        });
    }

    private static String versionId(String component) {
        return VERSIONS + "/" + component;
    }

    private List<Upgrade> findUpgrades() {
        ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
        scanner.addIncludeFilter(new AssignableTypeFilter(Upgrade.class));
        AutowireCapableBeanFactory factory = context.getAutowireCapableBeanFactory();
        return scanner.findCandidateComponents("com.torrotro").stream()
                .map(definition -> ClassUtils.resolveClassName(definition.getBeanClassName(), context.getClassLoader()))
                .map(c -> (Upgrade) (context.getBeanNamesForType(c).length > 0 ? context.getBean(c) : factory.createBean(c)))
                .sorted(Comparator.comparing(Upgrade::upgradeVersion))
                .toList();
    }
}
