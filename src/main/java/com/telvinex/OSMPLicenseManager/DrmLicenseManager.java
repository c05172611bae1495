package com.telvinex.OSMPLicenseManager;

import java.util.HashMap;

/**
 * This is the interface of Drm License Manager which will be used for voPlayer to set options to license manager and get values
 */
public interface DrmLicenseManager {
    /**
     * Numeric DRM system codes. The String constants that follow are keys for the map passed to
     * addPreference.
     */
    int PLAYREADY = 1;
    int WIDEVINE = 2;

    String DRM_TYPE = "DRM_TYPE";
    String LA_URL = "LA_URL";
    String CUSTOM_DATA = "CUSTOM_DATA";
    String LICENSE_RETRIEVER = "LICENSE_RETRIEVER";

    /**
     * Adds preferences to the license manager
     * 
     */
    void addPreference(HashMap mParameter);

    /**
     * This is the LicenseManager interface to get native context from drm license manager
     * 
     * @return long
     */
    long getNativeContext();

}
