/*
 * Implements LicenseManagerInterface by forwarding each call to one DrmSessionUnified, built in
 * the constructor as either a DrmSessionMediaDrm or a DrmSessionDrmManagerClient depending on
 * isUseMediaDrm. Most methods then use that same flag to pick the matching MediaDrm or
 * DrmManagerClient method on the session, so the two never mix. Only the MediaDrm methods receive
 * mDrmType, which holds DRM_TYPE_UNKNOWN until setDrmScheme is called. The two initDrmStack
 * overloads ignore the flag and each calls one fixed variant.
 */
package com.telvinex.OSMPLicenseManager;

import android.content.ContentValues;
import android.content.Context;
import android.media.UnsupportedSchemeException;

import java.util.UUID;

public class DrmAdapter implements LicenseManagerInterface{
    // Selects MediaDrm when true, DrmManagerClient otherwise
    private boolean mIsUseMediaDrm = true;
    /**
     * Passed only to the MediaDrm calls; MediaDrm calls made before setDrmScheme receive
     * DRM_TYPE_UNKNOWN.
     */
    private DRM_TYPE mDrmType = DRM_TYPE.DRM_TYPE_UNKNOWN;

    DrmSessionUnified unifiedDrm;
    /**
     * The flag is fixed here: both the session object and every later branch depend on it, so one
     * instance serves a single backend for its whole life.
     */
    public DrmAdapter(Context context, boolean isUseMediaDrm){
        mIsUseMediaDrm = isUseMediaDrm;

        if (mIsUseMediaDrm){
            unifiedDrm = new DrmSessionMediaDrm(context);
        }else{
            unifiedDrm = new DrmSessionDrmManagerClient(context);
        }

    }

    /**
     * Always calls the DrmManagerClient initialiser, whatever the flag says.
     */
    public int initDrmStack() {
        return unifiedDrm.initDrmStackDrmManagerClient();
    }

    /**
     * Always calls the MediaDrm initialiser with the given scheme UUID string, whatever the flag
     * says, and lets UnsupportedSchemeException reach the caller.
     */
    public byte[] initDrmStack(String uuid) throws UnsupportedSchemeException{
        return unifiedDrm.initDrmStackMediaDrm(uuid);

    }

    public int uninitDrmStack() {
        return (mIsUseMediaDrm ? unifiedDrm.uninitDrmStackMediaDrm() : unifiedDrm.uninitDrmStackDrmManagerClient());
    }

    public int checkRightStatus(String base64PlayReadyHeader) {
        // Only the MediaDrm branch is given mDrmType; the DrmManagerClient branch works from the
        // header alone.
        return (mIsUseMediaDrm ? unifiedDrm.checkRightStatusMediaDrm(base64PlayReadyHeader, mDrmType) : unifiedDrm.checkRightStatusDrmManagerClient(base64PlayReadyHeader));
    }

    public byte[] generateLicenseChallenge(String base64PlayReadyHeader, String customData) {
        return (mIsUseMediaDrm ? unifiedDrm.generateLicenseChallengeMediaDrm(base64PlayReadyHeader, customData, mDrmType) : unifiedDrm.generateLicenseChallengeDrmManagerClient(base64PlayReadyHeader, customData));
    }

    public int processLicenseResponse(String licenseResponse) {
        return (mIsUseMediaDrm ? unifiedDrm.processLicenseResponseMediaDrm(licenseResponse, mDrmType) : unifiedDrm.processLicenseResponseDrmManagerClient(licenseResponse));
    }

    public ContentValues getLicenseDetails(String base64PlayReadyHeader) {
        return (mIsUseMediaDrm ? unifiedDrm.getLicenseDetailsMediaDrm(base64PlayReadyHeader, mDrmType) : unifiedDrm.getLicenseDetailsDrmManagerClient(base64PlayReadyHeader));
    }

    public int deleteLicense(String base64PlayReadyHeader) {
        return (mIsUseMediaDrm ? unifiedDrm.deleteLicenseMediaDrm(base64PlayReadyHeader, mDrmType) : unifiedDrm.deleteLicenseDrmManagerClient(base64PlayReadyHeader));
    }

    public int deleteAllLicenses() {
        return (mIsUseMediaDrm ? unifiedDrm.deleteAllLicensesMediaDrm(mDrmType) : unifiedDrm.deleteAllLicensesDrmManagerClient());
    }

    public int deleteExpiredLicenses() {
        return (mIsUseMediaDrm ? unifiedDrm.deleteExpiredLicensesMediaDrm(mDrmType) : unifiedDrm.deleteExpiredLicensesDrmManagerClient());
    }

    public boolean isCryptoSchemeSupported(UUID uuid) {
        return (mIsUseMediaDrm ? unifiedDrm.isCryptoSchemeSupportedMediaDrm(uuid) : unifiedDrm.isCryptoSchemeSupportedDrmManagerClient(uuid));
    }

    public void closeSession(){
        if (mIsUseMediaDrm){
            unifiedDrm.closeSessionMediaDrm();
        }else{
            unifiedDrm.closeSessionDrmManagerClient();
        }
    }


    public void notifyAbort(){
         if (mIsUseMediaDrm){
             unifiedDrm.notifyAbortMediaDrm();
         }else{
             unifiedDrm.notifyAbortDrmManagerClient();
         }
    }

    //Setter
    public void setDrmScheme(DRM_TYPE type){
        // Changes which scheme later MediaDrm calls receive; the DrmManagerClient path never reads
        // it.
        mDrmType = type;
    }
}
