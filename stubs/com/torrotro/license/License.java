/*
 * Stand-in for the platform's licence, which cannot be had: the values of its properties.
 */
package com.torrotro.license;

import java.util.Map;

public class License {

    private final Map<LicenseProperty, String> values;

    public License(Map<LicenseProperty, String> values) {
        this.values = Map.copyOf(values);
    }

    public String getStringValue(LicenseProperty property) {
        return values.get(property);
    }
}
