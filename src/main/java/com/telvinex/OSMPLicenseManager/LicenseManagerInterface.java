package com.telvinex.OSMPLicenseManager;

/**
 * The license manager's adapter to the device's DRM framework.
 */
public interface LicenseManagerInterface {
    enum DRM_TYPE {
        DRM_TYPE_UNKNOWN,
        DRM_TYPE_PLAYREADY,
        DRM_TYPE_WIDEVINE
    }
}
