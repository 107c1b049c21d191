/*
 * Stand-in for the platform's licence service, which cannot be had. There is no licence to give:
 * the licence it hands out allows no users (MAX_NUMBER_OF_USERS "0"), and nothing changes that.
 */
package com.torrotro.license.service;

import com.torrotro.license.License;
import com.torrotro.license.LicenseProperty;

import java.util.Map;

import org.springframework.stereotype.Service;

@Service
public class LicenseService {

    private static final License NO_LICENSE = new License(Map.of(LicenseProperty.MAX_NUMBER_OF_USERS, "0"));

    public License getLicense() {
        return NO_LICENSE;
    }
}
