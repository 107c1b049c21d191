/*
 * Stand-in for the platform's upgrade step, which cannot be had: one step of a component's data,
 * run once when the store's recorded version of the component is older than the step's version.
 */
package com.torrotro.deployit.server.api.upgrade;

public abstract class Upgrade {

    public abstract boolean doUpgrade() throws UpgradeException;

    public abstract Version upgradeVersion();

    /** Whether this step also runs on a new store, where the other steps have nothing to upgrade. */
    public boolean runsOnNewStore() {
        return false;
    }
}
