/*
 * Holds three resolve flags in an immutable ResolveOptions that only this package, chiefly the
 * mutable builder, can construct; the presets are built once, on first use.
 */
package com.torrotro.xlrelease.repository.query

class ResolveOptions private[query](val dependencies: Boolean, val references: Boolean, val decorators: Boolean) {
    def hasDependencies: Boolean = dependencies
    def hasReferences: Boolean = references
    def hasDecorators: Boolean = decorators
}

object ResolveOptions {
    /**
     * MINIMAL still keeps decorators on, because the builder defaults them to true.
     */
    lazy val MINIMAL     = new ResolveOptionsBuilder().build
    lazy val EVERYTHING  = new ResolveOptionsBuilder().withEverything.build
    lazy val DEPENDENCIES= new ResolveOptionsBuilder().withDependencies.build
    lazy val REFERENCES  = new ResolveOptionsBuilder().withReferences.build
}

class ResolveOptionsBuilder {
    /**
     * The `_` initializer yields false, so dependencies and references start off.
     */
    private var dependencies: Boolean = _
    private var references: Boolean = _
    private var decorators = true

    def withReferences = {
        references = true
        this
    }

    def withDependencies = {
        dependencies = true
        this
    }

    def withoutDecorators = {
        decorators = false
        this
    }

    /**
     * Leaves decorators unchanged, so EVERYTHING keeps them on.
     */
    def withEverything = withReferences.withDependencies

    def build = new ResolveOptions(dependencies, references, decorators)
}
