/*
 * Sets the title, tags, variables and origin template id of one new Release, then returns that
 * same Release from build.
 */
package com.torrotro.xlrelease.builder;

import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.variables.Variable;

import java.util.List;

/**
 * Builds a release that is not stored yet and has no id.
 */
public final class ReleaseBuilder {

    private final Release release = new Release();

    private ReleaseBuilder() {
    }

    public static ReleaseBuilder newRelease() {
        return new ReleaseBuilder();
    }

    public ReleaseBuilder withTitle(String title) {
        release.setTitle(title);
        return this;
    }

    public ReleaseBuilder withTags(List<String> tags) {
        release.setTags(tags);
        return this;
    }

    public ReleaseBuilder withVariables(List<Variable> variables) {
        release.setVariables(variables);
        return this;
    }

    public ReleaseBuilder withOriginTemplateId(String originTemplateId) {
        release.setOriginTemplateId(originTemplateId);
        return this;
    }

    /**
     * Returns the held instance, so one builder yields one release, and later with calls change
     * that release.
     */
    public Release build() {
        return release;
    }
}
