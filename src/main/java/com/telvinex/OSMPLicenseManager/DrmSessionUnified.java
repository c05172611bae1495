/*
 * Declares one DRM session as two parallel sets of operations. In the MediaDrm set, init takes a
 * type string and may throw UnsupportedSchemeException, and most calls carry a DRM_TYPE. The
 * DrmManagerClient set takes no type, and its init returns an int. Both sets cover init and
 * uninit, rights check, challenge, response, details, deletes, scheme support, close and abort.
 */
package com.telvinex.OSMPLicenseManager;

import android.content.ContentValues;
import android.media.UnsupportedSchemeException;

import com.telvinex.OSMPLicenseManager.LicenseManagerInterface.DRM_TYPE;

import java.util.UUID;

/**
 * One DRM session with a MediaDrm half and a DrmManagerClient half; each implementation does the
 * work in one half only.
 */
public interface DrmSessionUnified {
    byte[] initDrmStackMediaDrm(String type) throws UnsupportedSchemeException;
    int uninitDrmStackMediaDrm();
    int checkRightStatusMediaDrm(String playReadyHeader, DRM_TYPE drm_type);
    byte[] generateLicenseChallengeMediaDrm(String b64PlayReadyHeader, String strDRMInfo, DRM_TYPE drm_type);
    int processLicenseResponseMediaDrm(String licResponse, DRM_TYPE drm_type);
    ContentValues getLicenseDetailsMediaDrm(String b64PlayReadyHeader, DRM_TYPE mDrmType);
    int deleteLicenseMediaDrm(String b64PlayReadyHeader, DRM_TYPE mDrmType);
    int deleteAllLicensesMediaDrm(DRM_TYPE mDrmType);
    int deleteExpiredLicensesMediaDrm(DRM_TYPE mDrmType);
    boolean isCryptoSchemeSupportedMediaDrm(UUID uuid);
    void closeSessionMediaDrm();
    void notifyAbortMediaDrm();

    /**
     * In DrmSessionDrmManagerClient this init returns a session id, or 0 when the client cannot be
     * created.
     */
    int initDrmStackDrmManagerClient();
    int uninitDrmStackDrmManagerClient();
    int checkRightStatusDrmManagerClient(String playReadyHeader);
    byte[] generateLicenseChallengeDrmManagerClient(String playReadyHeader, String strDRMInfo);
    int processLicenseResponseDrmManagerClient(String licResponse);
    ContentValues getLicenseDetailsDrmManagerClient(String playReadyHeader);
    int deleteLicenseDrmManagerClient(String playReadyHeader);
    int deleteAllLicensesDrmManagerClient();
    int deleteExpiredLicensesDrmManagerClient();
    boolean isCryptoSchemeSupportedDrmManagerClient(UUID uuid);
    void closeSessionDrmManagerClient();
    void notifyAbortDrmManagerClient();
}
