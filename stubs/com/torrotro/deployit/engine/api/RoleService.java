/*
 * Stand-in for the platform's role service, which cannot be had; its callers only hand it on.
 */
package com.torrotro.deployit.engine.api;

import org.springframework.stereotype.Component;

@Component
public class RoleService {
}
