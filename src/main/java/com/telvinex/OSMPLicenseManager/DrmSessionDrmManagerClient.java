/*
 * Carries out PlayReady licence work through android.drm.DrmManagerClient.
 * initDrmStackDrmManagerClient creates the client lazily and hands out a session id. Most other
 * DrmManagerClient-half methods return a failure value while no client exists. A challenge is
 * obtained by asking the client for rights acquisition info carrying the header and optional
 * custom data; a response goes back as DrmInfo of the same type. The MediaDrm-half methods return
 * fixed values and touch no state.
 */
package com.telvinex.OSMPLicenseManager;

import android.content.ContentValues;
import android.content.Context;
import android.drm.DrmInfo;
import android.drm.DrmInfoRequest;
import android.drm.DrmManagerClient;
import android.drm.DrmStore;
import android.media.UnsupportedSchemeException;

import com.telvinex.OSMPLicenseManager.LicenseManagerInterface.DRM_TYPE;
import com.telvinex.OSMPUtils.voLog;

import java.util.UUID;

/**
 * DrmManagerClient-backed implementation for PlayReady; the MediaDrm half of the interface returns
 * fixed values and does nothing.
 */
public class DrmSessionDrmManagerClient implements DrmSessionUnified {

    private static final String DMTAG = "@@@LicMgrDrmMgrClient";
    private static final String PLAYREADY_MIME = "application/vnd.ms-playready";
    /**
     * isCryptoSchemeSupportedDrmManagerClient accepts only this id; any other UUID is answered
     * false without asking the client.
     */
    private static final UUID PLAYREADY_UUID = UUID.fromString("9a04f079-9840-4286-ab92-e65be0885f95");
    /**
     * Shared by all instances: the last session id given out, so sessions are numbered 1, 2, 3 in
     * the order they start, across objects.
     */
    private static int sLastSessionID = 0;

    private Context mContext;
    /**
     * Null until init succeeds and again after uninit; the methods test it to decide whether to do
     * any work.
     */
    private DrmManagerClient mDrmManagerClient = null;
    /**
     * 0 means no open session; a nonzero id is kept across repeated init calls.
     */
    private int mSessionID = 0;
    private boolean mUserAbort = false;

    public DrmSessionDrmManagerClient(Context context) {
        mContext = context;
    }

    // ///////////////////////////////////////////////////////////////////////////////////////////////
    // DrmSessionUnified interface
    // ///////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public int initDrmStackDrmManagerClient() {
        voLog.i(DMTAG, "[BEGIN] initDrmStackDrmManagerClient");
        // An existing client is reused: a second init neither recreates it nor resets the abort
        // flag.
        if (mDrmManagerClient == null) {
            try {
                mDrmManagerClient = new DrmManagerClient(mContext);
            } catch (Exception e) {
                voLog.e(DMTAG, "[ERROR] new DrmManagerClient : " + e);
                return 0;
            }
            mUserAbort = false;
        }
        // Example: in a fresh process the first init returns 1, a repeat init on the same object
        // returns 1 again, and a second object then gets 2; after close or uninit, the next init
        // takes the next number.
        if (mSessionID == 0) {
            mSessionID = ++sLastSessionID;
        }
        return mSessionID;
    }

    @Override
    public int uninitDrmStackDrmManagerClient() {
        voLog.i(DMTAG, "[BEGIN] uninitDrmStackDrmManagerClient");
        // The session id is cleared before the client is released; ERROR_NONE is returned even
        // when there was no client to close.
        mSessionID = 0;
        if (mDrmManagerClient != null) {
            mDrmManagerClient.close();
            mDrmManagerClient = null;
        }
        return DrmManagerClient.ERROR_NONE;
    }

    @Override
    public int checkRightStatusDrmManagerClient(String playReadyHeader) {
        // Only the PLAY action is checked; without a client the rights count as not acquired.
        if (mDrmManagerClient == null) {
            return DrmStore.RightsStatus.RIGHTS_NOT_ACQUIRED;
        }
        return mDrmManagerClient.checkRightsStatus(playReadyHeader, DrmStore.Action.PLAY);
    }

    @Override
    public byte[] generateLicenseChallengeDrmManagerClient(String playReadyHeader, String strDRMInfo) {
        if (mDrmManagerClient == null) {
            return null;
        }
        // The header goes under the key Header; CustomData is added only when given, and a null
        // DrmInfo from the client becomes a null challenge.
        DrmInfoRequest request = new DrmInfoRequest(DrmInfoRequest.TYPE_RIGHTS_ACQUISITION_INFO, PLAYREADY_MIME);
        request.put("Header", playReadyHeader);
        if (strDRMInfo != null) {
            request.put("CustomData", strDRMInfo);
        }
        DrmInfo info = mDrmManagerClient.acquireDrmInfo(request);
        return (info == null) ? null : info.getData();
    }

    @Override
    public int processLicenseResponseDrmManagerClient(String licResponse) {
        if (mDrmManagerClient == null) {
            return DrmManagerClient.ERROR_UNKNOWN;
        }
        // The response text becomes bytes in the platform default charset; the client's status
        // code is returned unchanged.
        DrmInfo info = new DrmInfo(DrmInfoRequest.TYPE_RIGHTS_ACQUISITION_INFO, licResponse.getBytes(), PLAYREADY_MIME);
        return mDrmManagerClient.processDrmInfo(info);
    }

    @Override
    public ContentValues getLicenseDetailsDrmManagerClient(String playReadyHeader) {
        if (mDrmManagerClient == null) {
            return null;
        }
        return mDrmManagerClient.getConstraints(playReadyHeader, DrmStore.Action.PLAY);
    }

    @Override
    public int deleteLicenseDrmManagerClient(String playReadyHeader) {
        if (mDrmManagerClient == null) {
            return DrmManagerClient.ERROR_UNKNOWN;
        }
        return mDrmManagerClient.removeRights(playReadyHeader);
    }

    @Override
    public int deleteAllLicensesDrmManagerClient() {
        if (mDrmManagerClient == null) {
            return DrmManagerClient.ERROR_UNKNOWN;
        }
        return mDrmManagerClient.removeAllRights();
    }

    @Override
    public int deleteExpiredLicensesDrmManagerClient() {
        return DrmManagerClient.ERROR_NONE;
    }

    @Override
    public boolean isCryptoSchemeSupportedDrmManagerClient(UUID uuid) {
        // Needs both a client and the PlayReady id; only then does the client decide, for an empty
        // path and the PlayReady MIME type.
        if (mDrmManagerClient == null || !PLAYREADY_UUID.equals(uuid)) {
            return false;
        }
        return mDrmManagerClient.canHandle("", PLAYREADY_MIME);
    }

    @Override
    public void closeSessionDrmManagerClient() {
        // Forgets only the session id; the client stays open until uninit, so the next init reuses
        // it under a new id.
        mSessionID = 0;
    }

    @Override
    public void notifyAbortDrmManagerClient() {
        mUserAbort = true;
    }

    /**
     * MediaDrm half: each method returns a fixed result (null, 0, false or an empty challenge
     * array) and changes nothing.
     */
    @Override
    public byte[] initDrmStackMediaDrm(String type) throws UnsupportedSchemeException {
        return null;
    }

    @Override
    public int uninitDrmStackMediaDrm() {
        return 0;
    }

    @Override
    public int checkRightStatusMediaDrm(String playReadyHeader, DRM_TYPE drm_type) {
        return 0;
    }

    @Override
    public byte[] generateLicenseChallengeMediaDrm(String b64PlayReadyHeader, String strDRMInfo, DRM_TYPE drm_type) {
        return new byte[0];
    }

    @Override
    public int processLicenseResponseMediaDrm(String licResponse, DRM_TYPE drm_type) {
        return 0;
    }

    @Override
    public ContentValues getLicenseDetailsMediaDrm(String b64PlayReadyHeader, DRM_TYPE mDrmType) {
        return null;
    }

    @Override
    public int deleteLicenseMediaDrm(String b64PlayReadyHeader, DRM_TYPE mDrmType) {
        return 0;
    }

    @Override
    public int deleteAllLicensesMediaDrm(DRM_TYPE mDrmType) {
        return 0;
    }

    @Override
    public int deleteExpiredLicensesMediaDrm(DRM_TYPE mDrmType) {
        return 0;
    }

    @Override
    public boolean isCryptoSchemeSupportedMediaDrm(UUID uuid) {
        return false;
    }

    @Override
    public void closeSessionMediaDrm() {
    }

    @Override
    public void notifyAbortMediaDrm() {
    }
}
