/*
 * Answers each user or group-email lookup from the first registered provider that has a result, so
 * providers added earlier take precedence.
 */
package com.torrotro.xlrelease.principaldata;

import java.util.ArrayList;
import java.util.List;

class CompositeLdapPrincipalDataProvider implements PrincipalDataProvider {
    private List<UserDataProvider> userProviders = new ArrayList<>();
    private List<LdapGroupEmailProvider> groupEmailProviders = new ArrayList<>();

    void addProvider(UserDataProvider provider) {
        userProviders.add(provider);
    }

    void addProvider(LdapGroupEmailProvider provider) {
        groupEmailProviders.add(provider);
    }

    public boolean isUserProvidersEmpty() {
        return userProviders.isEmpty();
    }

    public boolean isGroupEmailProvidersEmpty() {
        return groupEmailProviders.isEmpty();
    }

    @Override
    public UserData getUserData(String username) {
        // Providers are tried in the order they were added. The first whose result is not the
        // NOT_FOUND sentinel (compared by reference) wins, and NOT_FOUND is returned when none
        // match.
        return userProviders.stream()
                .filter(provider -> provider.getUserData(username) != UserData.NOT_FOUND)
                .map(provider -> provider.getUserData(username))
                .findFirst()
                .orElse(UserData.NOT_FOUND);
    }


    @Override
    public String getGroupEmail(String groupName) {
        // Uses the same first-match rule, with null meaning no address, including when no
        // providers are registered.
        return groupEmailProviders.stream()
                .filter(provider -> provider.getGroupEmail(groupName) != null)
                .map(provider -> provider.getGroupEmail(groupName))
                .findFirst()
                .orElse(null);
    }
}
