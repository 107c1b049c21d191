package com.torrotro.xlrelease.api.v1;

/**
 * The public API of the templates.
 */
public interface TemplateApi {
}
