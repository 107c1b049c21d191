/*
 * Stand-in for the platform's CI validation service, which cannot be had; its callers only hand it on.
 */
package com.torrotro.deployit.service.validation;

import org.springframework.stereotype.Component;

@Component
public class Validator {
}
