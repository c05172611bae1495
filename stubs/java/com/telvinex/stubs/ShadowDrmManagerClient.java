package com.telvinex.stubs;

import android.content.ContentValues;
import android.drm.DrmInfo;
import android.drm.DrmInfoRequest;
import android.drm.DrmManagerClient;
import android.drm.DrmStore;
import android.util.Base64;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's DRM framework plug-in behind DrmManagerClient (not part of this
 * library), as a Robolectric shadow of the calls the library makes. It handles PlayReady, builds
 * the licence challenge from the request, holds no rights and refuses every licence.
 */
@Implements(DrmManagerClient.class)
public class ShadowDrmManagerClient {
    private static final String PLAYREADY_MIME = "application/vnd.ms-playready";

    @Implementation
    protected boolean canHandle(String path, String mimeType) {
        return PLAYREADY_MIME.equals(mimeType);
    }

    @Implementation
    protected DrmInfo acquireDrmInfo(DrmInfoRequest request) {
        if (request.getInfoType() != DrmInfoRequest.TYPE_RIGHTS_ACQUISITION_INFO
                || !PLAYREADY_MIME.equals(request.getMimeType()) || request.get("Header") == null) {
            return null;
        }
        byte[] header = Base64.decode((String) request.get("Header"), Base64.DEFAULT);
        byte[] challenge = ShadowMediaDrm.playReadyChallenge(header, (String) request.get("CustomData"));
        return new DrmInfo(DrmInfoRequest.TYPE_RIGHTS_ACQUISITION_INFO, challenge, PLAYREADY_MIME);
    }

    @Implementation
    protected int processDrmInfo(DrmInfo info) {
        return DrmManagerClient.ERROR_UNKNOWN;
    }

    @Implementation
    protected int checkRightsStatus(String path, int action) {
        return DrmStore.RightsStatus.RIGHTS_NOT_ACQUIRED;
    }

    @Implementation
    protected ContentValues getConstraints(String path, int action) {
        return new ContentValues();
    }

    @Implementation
    protected int removeRights(String path) {
        return DrmManagerClient.ERROR_NONE;
    }

    @Implementation
    protected int removeAllRights() {
        return DrmManagerClient.ERROR_NONE;
    }
}
