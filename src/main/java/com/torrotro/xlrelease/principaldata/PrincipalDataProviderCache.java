/*
 * Wraps another PrincipalDataProvider with three Guava loading caches, for user data, authorities
 * and group emails, so repeated lookups skip the wrapped provider until an entry expires or is
 * evicted. Each cache reads its own time-to-live and size limit from XlrConfig under a separate
 * key. A cache miss runs that cache's loader, which calls the wrapped provider. Load failures are
 * handled differently per lookup: user data rethrows, group email gives null and authorities give
 * an empty set.
 */
package com.torrotro.xlrelease.principaldata;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.torrotro.xlrelease.config.XlrConfig;
import com.torrotro.xlrelease.principaldata.exceptions.GroupEmailNotFoundException;

import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.GrantedAuthority;

public class PrincipalDataProviderCache implements PrincipalDataProvider {

    private final static Logger logger = LoggerFactory.getLogger(PrincipalDataProviderCache.class);

    private PrincipalDataProvider principalDataProvider;

    private XlrConfig xlrConfig;

    private LoadingCache<String, UserData> userDataCache;
    private LoadingCache<String, Collection<? extends GrantedAuthority>> authoritiesCache;
    private LoadingCache<String, String> groupEmailCache;

    PrincipalDataProviderCache(PrincipalDataProvider principalDataProvider, XlrConfig xlrConfig) {
        this.principalDataProvider = principalDataProvider;
        this.xlrConfig = xlrConfig;
        // xlrConfig must be assigned before this call, because initCaches reads the TTL and size
        // settings from it.
        initCaches();
    }

    public void clearCache() {
        userDataCache.invalidateAll();
        authoritiesCache.invalidateAll();
        groupEmailCache.invalidateAll();
    }

    /**
     * Calling this again replaces all three caches with empty ones and rereads the settings.
     * toMinutes truncates, so a 90-second TTL becomes 1 minute and anything under a minute becomes
     * 0, which makes Guava drop entries right after loading.
     */
    public void initCaches() {
        userDataCache = CacheBuilder.newBuilder().
                expireAfterWrite(xlrConfig.cacheTtl("external-users").toMinutes(), TimeUnit.MINUTES).
                maximumSize(xlrConfig.cacheMaxSize("external-users")).
                build(new CacheLoader<String, UserData>() {
                    @Override
                    public UserData load(String username) throws Exception {
                        return principalDataProvider.getUserData(username);
                    }
                });

        authoritiesCache = CacheBuilder.newBuilder().
                expireAfterWrite(xlrConfig.cacheTtl("external-authorities").toMinutes(), TimeUnit.MINUTES).
                maximumSize(xlrConfig.cacheMaxSize("external-authorities")).
                build(new CacheLoader<String, Collection<? extends GrantedAuthority>>() {
                    @Override
                    public Collection<? extends GrantedAuthority> load(String username) {
                        return principalDataProvider.getAuthorities(username);
                    }
                });

        groupEmailCache = CacheBuilder.newBuilder().
                expireAfterWrite(xlrConfig.cacheTtl("external-group-emails").toMinutes(), TimeUnit.MINUTES).
                maximumSize(xlrConfig.cacheMaxSize("external-group-emails")).
                build(new CacheLoader<String, String>() {
                    @Override
                    public String load(String groupName) throws Exception {
                        String email = principalDataProvider.getGroupEmail(groupName);
                        if (email != null) {
                            return email;
                        }
                        // the cache cannot hold null values, so a missing email is signalled by an exception
                        throw new GroupEmailNotFoundException(groupName);
                    }
                });

    }

    @Override
    public UserData getUserData(String username) {
        // Only checked exceptions from the loader arrive as ExecutionException; unchecked ones
        // propagate as Guava's UncheckedExecutionException.
        try {
            return userDataCache.get(username);
        } catch (ExecutionException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String getGroupEmail(String groupName) {
        try {
            // Load failures caught here are logged and answered with null, the same result the
            // wrapped provider gives for a group without an email.
            return groupEmailCache.get(groupName);
        } catch (ExecutionException e) {
            logger.warn("Cannot fetch group email: {}", e.getMessage());
        }
        return null;
    }

    @Override
    public Collection<? extends GrantedAuthority> getAuthorities(final String username) {
        try {
            // A failed load yields an empty set instead of an exception, so the user simply
            // receives no authorities.
            return authoritiesCache.get(username);
        } catch (ExecutionException e) {
            logger.warn("Cannot fetch authorities: {}", e.getMessage());
        }
        return Collections.emptySet();
    }

    @Override
    public void invalidate(String username) {
        // The group email cache is keyed by group name, not username, so it is left alone here;
        // only clearCache empties it.
        userDataCache.invalidate(username);
        authoritiesCache.invalidate(username);
    }

}
