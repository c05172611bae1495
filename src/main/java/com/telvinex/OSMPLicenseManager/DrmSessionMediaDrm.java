/*
 * Manages a single MediaDrm session for license handling and keeps offline key-set IDs in
 * SharedPreferences. initDrmStackMediaDrm creates a reference-counted MediaDrm and opens a
 * session, provisioning once over HTTP if the device asks for it. checkRightStatusMediaDrm
 * restores a stored key for the header's KID and remembers that KID.
 * generateLicenseChallengeMediaDrm produces request bytes, and processLicenseResponseMediaDrm
 * installs the reply and stores the returned key-set ID under the remembered KID. The stored map
 * is one preference value: Base64 of a fixed prefix followed by JSON text, which the delete
 * methods prune or clear.
 */
package com.telvinex.OSMPLicenseManager;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.DeniedByServerException;
import android.media.MediaDrm;
import android.media.MediaDrm.KeyRequest;
import android.media.NotProvisionedException;
import android.media.ResourceBusyException;
import android.media.UnsupportedSchemeException;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import com.telvinex.OSMPLicenseManager.LicenseManagerInterface.DRM_TYPE;
import com.telvinex.OSMPUtils.voLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class DrmSessionMediaDrm implements DrmSessionUnified {

    private static final String MDTAG = "@@@LicMgrMediaDrm";
    private static final String PREFKEY = "com.vo.apry.info";
    private static final String OFFLINEKEY = "INFO";
    /**
     * Fixed eight-byte prefix written before the stored JSON text and required on every read; a
     * stored value lacking it is treated as holding no keys at all.
     */
    private static final byte[] CHK_BYTES = { 0x0D, 0x0E, 0x0A, 0x0D, 0x0C, 0x0A, 0x0F, 0x0E };

    private Context mContext;
    /**
     * Private preference file holding the single OFFLINEKEY entry; mEditor is reused for every
     * write, and apply() commits asynchronously.
     */
    private SharedPreferences mSharedPref = null;
    private SharedPreferences.Editor mEditor = null;

    private static final String WV_MEDIA_MIME = "video/mp4";
    private UUID mMediaDrmUuid;
    /**
     * Non-null while a session is open; initDrmStackMediaDrm returns it as is, and uninitMediaDrm
     * or closeSessionMediaDrm sets it back to null.
     */
    private byte[] mMediaDrmSessionID = null;
    private MediaDrm mMediaDrm;
    /**
     * Number of initMediaDrm calls not yet matched by uninitMediaDrm.
     */
    private short mMediaDrmOpenCount;
    /**
     * Set only when a PlayReady challenge has non-empty custom data, and kept afterwards: later
     * challenges and the release requests in the delete methods reuse the last map, even when a
     * later strDRMInfo is empty.
     */
    private HashMap<String, String> optionalParameters = null;

    /**
     * KID of the last header that checkRightStatusMediaDrm parsed; processLicenseResponseMediaDrm
     * files the new PlayReady key-set ID under it, so the check must run first for the right KID
     * to be used.
     */
    private String mCurntKid;
    /**
     * Set by notifyAbortMediaDrm and cleared when initMediaDrm creates a new MediaDrm.
     */
    private boolean mUserAbort = false;

    /**
     * Only opens the private preference file; no MediaDrm exists until initDrmStackMediaDrm runs.
     */
    public DrmSessionMediaDrm(Context context) {
        mContext = context;
        mSharedPref = mContext.getSharedPreferences(PREFKEY, Context.MODE_PRIVATE);
        mEditor = mSharedPref.edit();
    }

    // ///////////////////////////////////////////////////////////////////////////////////////////////
    // DrmSessionUnified interface
    // ///////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public byte[] initDrmStackMediaDrm(String type) throws UnsupportedSchemeException {
        voLog.i(MDTAG, "[BEGIN] initDrmStackMediaDrm : " + type);
        // A repeat call while a session is open returns that session without going through
        // initMediaDrm, so it adds no reference to the count.
        if (mMediaDrmSessionID != null)
            return mMediaDrmSessionID;

        // UUID.fromString throws IllegalArgumentException for a malformed string, before anything
        // is created or counted.
        mMediaDrmUuid = UUID.fromString(type);
        initMediaDrm();

        try {
            voLog.i(MDTAG, "[INFO] mMediaDrm.openSession()");
            mMediaDrmSessionID = mMediaDrm.openSession();
        } catch (NotProvisionedException e) {
            // Provisioning is tried once; if it fails, the second openSession throws again, the
            // exception is swallowed and the method returns null with the MediaDrm still counted.
            doProvision();
            try {
                mMediaDrmSessionID = mMediaDrm.openSession();
            } catch (NotProvisionedException ex) {
                ex.printStackTrace();
            } catch (ResourceBusyException ex) {
                ex.printStackTrace();
            }
            voLog.e(MDTAG, "[ERROR] mMediaDrm.openSession() : NotProvisionedException");
        } catch (ResourceBusyException e) {
            voLog.e(MDTAG, "[ERROR] mMediaDrm.openSession() : ResourceBusyException");
        }
        if (mMediaDrmSessionID == null)
            return mMediaDrmSessionID;

        voLog.i(MDTAG, "[END] initDrmStackMediaDrm");

        return mMediaDrmSessionID;
    }

    private void doProvision() {
        MediaDrm.ProvisionRequest req = mMediaDrm.getProvisionRequest();
        // The provisioning request bytes travel as a signedRequest query parameter appended to the
        // default URL, not as a request body.
        String provisionUrl = req.getDefaultUrl() + "&signedRequest=" + new String(req.getData());
        URL accessurl = null;
        HttpURLConnection httpConnection = null;
        InputStream instr = null;
        try {
            accessurl = new URL(provisionUrl);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return;
        }
        try {
            // Only the connection type differs by scheme; both branches continue with the same
            // HttpURLConnection calls.
            if (accessurl.getProtocol().toLowerCase().equals("https")) {
                httpConnection = (HttpsURLConnection) accessurl.openConnection();
            } else {
                httpConnection = (HttpURLConnection) accessurl.openConnection();
            }
            httpConnection.setRequestMethod("POST");
            httpConnection.setDoOutput(false);
            httpConnection.setDoInput(true);
            httpConnection.connect();
            instr = httpConnection.getInputStream();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // No stream means the connection or request failed, so provisioning is abandoned and the
        // device stays unprovisioned.
        if (instr == null) {
            if (httpConnection != null)
                httpConnection.disconnect();
            return;
        }

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] data = new byte[1024];
        int remaining = -1;
        try {
            // Copies the body in chunks of up to 1024 bytes until read returns -1; for example, a
            // 2500-byte body may arrive as 1024, 1024 and 452 bytes.
            while ((remaining = instr.read(data, 0, 1024)) != -1) {
                bos.write(data, 0, remaining);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // If reading threw part way, the bytes read so far are still handed to
        // provideProvisionResponse.
        httpConnection.disconnect();

        byte[] provisiondata = bos.toByteArray();
        try {
            // A refused response is only printed, leaving the device unprovisioned for the retried
            // openSession.
            mMediaDrm.provideProvisionResponse(provisiondata);
        } catch (DeniedByServerException e) {
            e.printStackTrace();
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private boolean initMediaDrm() throws UnsupportedSchemeException {
        voLog.i(MDTAG, "[BEGIN] initDrmMgrClientMediaDrm: ");
        // Reference count: the MediaDrm is created only on the first call and released only when
        // uninitMediaDrm brings the count back to zero, so each init needs a matching uninit. A
        // short counter wraps after 32767 unmatched calls. A scheme the device lacks is not counted.
        mMediaDrmOpenCount++;
        if (mMediaDrmOpenCount != 1)
            return false;

        voLog.i(MDTAG, "[INFO] new MediaDrm(uuid)");
        try {
            // On an unsupported scheme the count is restored before rethrowing, so the next call
            // again sees a count of 1 and retries construction.
            mMediaDrm = new MediaDrm(mMediaDrmUuid);
        } catch (UnsupportedSchemeException e) {
            mMediaDrmOpenCount--;
            throw e;
        }
        mUserAbort = false;
        voLog.i(MDTAG, "[END] initMediaDrm : " + mMediaDrmUuid);
        return true;
    }

    @Override
    public int uninitDrmStackMediaDrm() {
        voLog.i(MDTAG, "[BEGIN] uninitDrmStackMediaDrm");
        // Returns 0 whether or not this call dropped the last reference and released the MediaDrm.
        uninitMediaDrm();
        voLog.i(MDTAG, "[END] uninitDrmStackMediaDrm");
        return 0;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private boolean uninitMediaDrm() {
        voLog.i(MDTAG, "[BEGIN] uninitDrmMgrClientMediaDrm: ");
        // An unmatched call drives the count below zero: from 0 it goes to -1 and nothing is
        // released, and the next initMediaDrm then reaches 0 rather than 1 and creates no
        // MediaDrm.
        mMediaDrmOpenCount--;
        if (mMediaDrmOpenCount != 0)
            return false;

        // The session belongs to this MediaDrm, so it is closed before release() while the object
        // is still usable.
        if (mMediaDrmSessionID != null) {
            voLog.i(MDTAG, "[INFO] mMediaDrm.closeSession()");
            mMediaDrm.closeSession(mMediaDrmSessionID);
            mMediaDrmSessionID = null;
        }
        if (mMediaDrm != null) {
            voLog.i(MDTAG, "[INFO] mMediaDrm.release()");
            mMediaDrm.release();
            mMediaDrm = null;
        }
        voLog.i(MDTAG, "[END] uninitDrmMgrClientMediaDrm: ");
        return true;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public int checkRightStatusMediaDrm(String playReadyHeader, DRM_TYPE drm_type) {
        voLog.i(MDTAG, "[BEGIN] checkRightStatus");
        // A released stack (closed during an acquisition) refuses and keeps the stored keys.
        if (mMediaDrm == null) {
            voLog.i(MDTAG, "[WARNING] mMediaDrm == null");
            return 1;
        }
        // An unreadable header returns 1 before any stored key is looked up, leaving mCurntKid
        // unchanged.
        DrmProtectionHeader drmHeader = new DrmProtectionHeader(playReadyHeader);
        if (!drmHeader.isRead()) {
            return 1;
        }

        String kid = drmHeader.getKID();
        mCurntKid = kid;
        // Status 1 also covers a KID with no stored key-set ID, which is the usual case before the
        // first license for it.
        byte[] offline = getOfflineKeyFromPref(kid, false);
        if(offline == null)
            return 1;

        int retStatus = 3;

        if (offline != null) {
            try {
                voLog.i(MDTAG, "[INFO] mMediaDrm.restoreKeys");
                // Restoring loads the stored offline license into the open session; 0 means the
                // session now holds keys for this KID.
                mMediaDrm.restoreKeys(mMediaDrmSessionID, offline);
                retStatus = 0;
            } catch (Exception e) {
                voLog.i(MDTAG, "[ERROR] mMediaDrm.restoreKeys" + e);
                // A key-set ID that the DRM refuses is dropped from storage, so the next check for
                // this KID returns 1 without trying it again.
                getOfflineKeyFromPref(kid, true);
                retStatus = 1;
            }
        }

        voLog.i(MDTAG, "[END] checkRightStatus");
        return retStatus;
    }

    /**
     * Reads the stored map: Base64 (NO_WRAP) of the prefix plus JSON text mapping each KID to a
     * Base64 key-set ID. Returns the decoded ID, or null if nothing is stored, the prefix does not
     * match, the JSON fails to parse or the KID is absent. For example, {"k1":"AQID"} with kid k1
     * yields the bytes 1, 2, 3.
     */
    private byte[] getOfflineKeyFromPref(String kid, boolean alsoRemove) {
        String b64PrefStr = mSharedPref.getString(OFFLINEKEY, null);
        byte[] jsonObjSerByUser = null;
        JSONObject data = null;
        if(b64PrefStr != null) {
            byte[] prefStrWithChkBytes = Base64.decode(b64PrefStr, Base64.NO_WRAP);
            byte[] jsonObjSerBA = checkValid(prefStrWithChkBytes);
            if(jsonObjSerBA == null)
                return null;
            String jsonSerStr = new String(jsonObjSerBA);
            try {
                data = new JSONObject(jsonSerStr);
            } catch (JSONException e1) {
                voLog.i(MDTAG, "[NO_OFFLINE_KEY]");
                return null;
            }
        }
        if(data == null)
            return null;

        String b64_keySetIdStr = null;
        if(alsoRemove){
            // remove returns null for an absent KID, yet the map is written back either way.
            b64_keySetIdStr = (String) data.remove(kid);
            // Prepend checksum information to json object serialization.
            String serJSONStr = data.toString();
            byte[] serStrWithChkBytes = prependChkBytes(serJSONStr.getBytes());
            byte[] b64_serJSONArrStr = Base64.encode(serStrWithChkBytes, Base64.NO_WRAP);
            mEditor.putString(OFFLINEKEY, new String(b64_serJSONArrStr));
            mEditor.apply();
        } else{
        try {
            // getString throws for an absent KID, which is caught and treated as no stored key.
            b64_keySetIdStr = data.getString(kid);
        } catch (JSONException e) {
            voLog.i(MDTAG, "[OFFLINE_KEY_NULL]" + e.getMessage());
            b64_keySetIdStr = null;
        }
        }

        if(b64_keySetIdStr != null) {
            // Decode Base64.
            jsonObjSerByUser = Base64.decode(b64_keySetIdStr.getBytes(), Base64.NO_WRAP);
        }
        return jsonObjSerByUser;
    }

    private byte[] prependChkBytes(byte[] bytes) {
        // Places the prefix first and the payload after it; a 2-byte payload gives a 10-byte array
        // with the prefix at 0 to 7 and the payload at 8 and 9.
        byte[] ret_arr = new byte[CHK_BYTES.length + bytes.length];
        System.arraycopy(CHK_BYTES, 0, ret_arr, 0, CHK_BYTES.length);
        System.arraycopy(bytes,     0, ret_arr, CHK_BYTES.length, bytes.length);
        return ret_arr;
    }

    private byte[] checkValid(byte[] ser_b64_with_mnum) {
        byte[] ret_arr = null;
        // The input must be strictly longer than the prefix, so an array holding only the prefix
        // (an empty payload) is rejected like a missing one.
        if(ser_b64_with_mnum == null || ser_b64_with_mnum.length <= CHK_BYTES.length)
            return null;
        byte[] check_sum = new byte[CHK_BYTES.length];
        System.arraycopy(ser_b64_with_mnum, 0, check_sum, 0, CHK_BYTES.length);

        // Any mismatch in the first bytes makes the whole stored value count as absent.
        if (!Arrays.equals(check_sum, CHK_BYTES))
            return null;

        // For example, a 12-byte input whose first 8 bytes match yields its last 4 bytes.
        int data_siz = ser_b64_with_mnum.length - CHK_BYTES.length;
        ret_arr = new byte[data_siz];
        System.arraycopy(ser_b64_with_mnum, CHK_BYTES.length, ret_arr, 0, data_siz);
        return ret_arr;
    }

    /**
     * Adds or replaces the entry for kid and rewrites the whole preference. A stored value that is
     * missing, lacks the prefix or fails to parse is replaced by a new map holding only this
     * entry, so any earlier entries in it are lost.
     */
    private void saveOfflineKeyToPref(byte[] keySetId, String kid) {
        String serB64 = mSharedPref.getString(OFFLINEKEY, null);
        JSONObject data = null;

        if(serB64 != null) {
            byte[] prefStrWithChkBytes = Base64.decode(serB64, Base64.NO_WRAP);
            byte[] jsonObjSerBA = checkValid(prefStrWithChkBytes);
            if(jsonObjSerBA != null) {
                String jsonSerStr = new String(jsonObjSerBA);
                try {
                    data = new JSONObject(jsonSerStr);
                } catch (JSONException e) {
                    e.printStackTrace();
                    data = null;
                }
            }
        }


        if(data == null)
            data = new JSONObject();

        // Save keySetId.
        byte[] b64_keySetId = Base64.encode(keySetId, Base64.NO_WRAP);
        String keySetIdStr = new String(b64_keySetId);
        try {
            // put replaces any key-set ID already stored for the same KID.
            data.put(kid, keySetIdStr);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Prepend checksum information to json object serialization.
        String serJSONStr = data.toString();
        byte[] serStrWithChkBytes = prependChkBytes(serJSONStr.getBytes());
        byte[] b64_serJSONArrStr = Base64.encode(serStrWithChkBytes, Base64.NO_WRAP);
        mEditor.putString(OFFLINEKEY, new String(b64_serJSONArrStr));
        mEditor.apply();
    }

    /**
     * Returns the whole stored map for deleteAllLicensesMediaDrm, or null when nothing valid is
     * stored.
     */
    private JSONObject getOfflineKeys() {
        String serB64 = mSharedPref.getString(OFFLINEKEY, null);
        JSONObject data = null;

        if(serB64 != null) {
            byte[] prefStrWithChkBytes = Base64.decode(serB64, Base64.NO_WRAP);
            byte[] jsonObjSerBA = checkValid(prefStrWithChkBytes);
            if(jsonObjSerBA == null)
                return null;
            String jsonSerStr = new String(jsonObjSerBA);

            try {
                data = new JSONObject(jsonSerStr);
            } catch (JSONException e1) {
                voLog.i(MDTAG, "[WARNING] offline = null");
                data = null;
            }
        }
        return data;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public byte[] generateLicenseChallengeMediaDrm(String b64PlayReadyHeader, String strDRMInfo,
            DRM_TYPE drm_type) {

        voLog.i(MDTAG, "[BEGIN] generateLicenseChallengeMediaDrm");

        if (mMediaDrm == null) {
            voLog.i(MDTAG, "[WARNING] mMediaDrm == null");
            return null;
        }

        byte[] initData = null;
        KeyRequest keyReq = null;

        // The header argument is Base64-decoded with DEFAULT flags and passed as the init data for
        // the key request.
        byte[] psshData = Base64.decode(b64PlayReadyHeader.getBytes(), Base64.DEFAULT);

        // PlayReady asks for an offline license with no MIME type, so a key-set ID can be stored
        // later; any other type asks for a streaming license for video/mp4.
        if (drm_type == DRM_TYPE.DRM_TYPE_PLAYREADY) {
            if (!TextUtils.isEmpty(strDRMInfo))
            {
                optionalParameters = new HashMap<String, String>();
                // PRCustomData carries the caller's strDRMInfo into the PlayReady request.
                optionalParameters.put("PRCustomData", strDRMInfo);
            }
            try {

                voLog.i(MDTAG, "[INFO] mMediaDrm.getKeyRequest() : ");
                keyReq = mMediaDrm.getKeyRequest(mMediaDrmSessionID, psshData, null,
                        MediaDrm.KEY_TYPE_OFFLINE, optionalParameters);
            } catch (NotProvisionedException e) {
                // An unprovisioned device leaves the key request null, so the method returns null.
                voLog.i(MDTAG, "[ERROR] mMediaDrm.getKeyRequest : NotProvisionException");
            }
        } else {
            try {
                voLog.i(MDTAG, "[INFO] mMediaDrm.getKeyRequest() : ");
                keyReq = mMediaDrm.getKeyRequest(mMediaDrmSessionID, psshData, WV_MEDIA_MIME,
                        MediaDrm.KEY_TYPE_STREAMING, optionalParameters);
            } catch (NotProvisionedException e) {
                voLog.i(MDTAG, "[ERROR] mMediaDrm.getKeyRequest : NotProvisionException");
            }
        }

        voLog.i(MDTAG, "[END] generateLicenseChallengeMediaDrm");

        // Only the opaque request bytes are returned; the request's default URL is not used here.
        if (keyReq != null)
            initData = keyReq.getData();

        return initData;
    }

    @Override
    public int processLicenseResponseMediaDrm(String licResponse, DRM_TYPE drm_type) {

        voLog.i(MDTAG, "[BEGIN] processLicenseResponseMediaDrm");

        boolean isPlayReady = drm_type == DRM_TYPE.DRM_TYPE_PLAYREADY;
        int ret = 0;

        if (mMediaDrm == null) {
            voLog.i(MDTAG, "[WARNING] mMediaDrm == null");
            // -2000 is the failure code both for a missing MediaDrm and for any failure while
            // installing the response.
            return -2000;
        }

        byte[] response = null;

        // PlayReady responses arrive as text and are used as their raw bytes; other types arrive
        // Base64-encoded.
        if (isPlayReady) {
            response = licResponse.getBytes();
        } else {
            response = Base64.decode(licResponse, Base64.NO_WRAP);
        }

        try {
            voLog.i(MDTAG, "[INFO] mediaDrm.provideKeyResponse");
            byte[] keySetId = mMediaDrm.provideKeyResponse(mMediaDrmSessionID, response);
            // Only PlayReady offline responses yield a key-set ID worth keeping; a null or empty
            // ID is not stored.
            if (isPlayReady) {
                if ((keySetId != null) && (keySetId.length != 0)) {
                    saveOfflineKeyToPref(keySetId, mCurntKid);
                }
            }
        } catch (Exception e) {
            voLog.i(MDTAG, "[ERROR] mediaDrm.provideKeyResponse : Exception" + e);
            return -2000;
        }

        voLog.i(MDTAG, "[END] processLicenseResponseMediaDrm");

        return ret;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public ContentValues getLicenseDetailsMediaDrm(String b64PlayReadyHeader, DRM_TYPE mDrmType) {

        voLog.i(MDTAG, "[BEGIN] getLicenseDetailsMediaDrm");
        // Both the MediaDrm and an open session are required; unlike checkRightStatusMediaDrm,
        // this returns null rather than a status code.
        if ((mMediaDrm == null) || (mMediaDrmSessionID == null))
            return null;

        boolean headerIsRead = true;
        byte[] offline = null;

        DrmProtectionHeader drmHeader = new DrmProtectionHeader(b64PlayReadyHeader);
        // An unreadable header does not stop the query; the status of whatever keys the session
        // already holds is still returned.
        if (!drmHeader.isRead()) {
            headerIsRead = false;
        }

        HashMap<String, String> queryKey = null;

        if (headerIsRead) {
            String kid = drmHeader.getKID();
            offline = getOfflineKeyFromPref(kid, false);
            if (offline != null) {
                try {
                    voLog.i(MDTAG, "[INFO] mMediaDrm.restoreKeys");
                    mMediaDrm.restoreKeys(mMediaDrmSessionID, offline);
                } catch (Exception e) {
                    voLog.i(MDTAG, "[ERROR] mMediaDrm.restoreKeys" + e);
                    // A failed restore returns null but, unlike checkRightStatusMediaDrm, keeps
                    // the stored key-set ID.
                    return null;
                }
            }
        }

        try {
            // queryKeyStatus reports the session's license properties as name/value pairs, which
            // are copied one-for-one into the ContentValues below.
            queryKey = mMediaDrm.queryKeyStatus(mMediaDrmSessionID);
        } catch (Exception e) {
            voLog.i(MDTAG, "[ERROR] mMediaDrm.queryKeyStatus: " + e);
            return null;
        }

        ContentValues result = new ContentValues();
        for (String name : queryKey.keySet())
            result.put(name, queryKey.get(name));

        voLog.i(MDTAG, "[RETURN] getLicenseDetailsMediaDrm");

        return result;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public int deleteLicenseMediaDrm(String b64PlayReadyHeader, DRM_TYPE mDrmType) {
        KeyRequest keyReq = null;
        voLog.i(MDTAG, "[BEGIN] deleteLicenseMediaDrm");

        // Keys in the open session are removed first, even when the header below turns out
        // unreadable and -2000 is returned.
        mMediaDrm.removeKeys(mMediaDrmSessionID);
        DrmProtectionHeader drmHeader = new DrmProtectionHeader(b64PlayReadyHeader);
        if (!drmHeader.isRead()) {
            return -2000;
        }

        String kid = drmHeader.getKID();

        // The stored entry is removed before the release request is built, so it is gone even if
        // getKeyRequest throws.
        byte[] offline = getOfflineKeyFromPref(kid, true);

        if(offline != null) {
            try {
                // A release request is keyed by the key-set ID rather than by a session ID.
                keyReq = mMediaDrm.getKeyRequest(offline, null, null, MediaDrm.KEY_TYPE_RELEASE, optionalParameters);
            } catch (Exception e) {
                voLog.i(MDTAG, "[ERROR] getKeyRequest : KEY_TYPE_RELEASE :"+e);
            }
        }

        voLog.i(MDTAG, "[END] deleteLicenseMediaDrm");
        // Returns 0 for a readable header, whether or not a key was stored for it.
        return 0;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public int deleteAllLicensesMediaDrm(DRM_TYPE mDrmType) {
        voLog.i(MDTAG, "[BEGIN] deleteAllLicenseMediaDrm");
        // Clears the open session's keys before walking the stored map.
        mMediaDrm.removeKeys(mMediaDrmSessionID);

        //Do the same as deleteLicense but for each kid in offline.
        JSONObject jObj = getOfflineKeys();
        if (jObj != null) {
            Iterator<String> keys = jObj.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // opt returns null for a missing value, and such entries are skipped.
                String b64_keySetIdStr = (String) jObj.opt(key);
                if(b64_keySetIdStr != null) {
                    byte[] b64_keySetIdByUser = b64_keySetIdStr.getBytes();
                    byte[] keySetId = Base64.decode(b64_keySetIdByUser, Base64.DEFAULT);
                    try {
                        // A failure for one KID is logged, and the loop moves on to the next one.
                        mMediaDrm.getKeyRequest(keySetId, null, null, MediaDrm.KEY_TYPE_RELEASE, optionalParameters);
                    } catch (NotProvisionedException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        voLog.i(MDTAG,"[WARN] deleteAllLicensesMediaDrm : "+e);
                    }
                }
            }
        }
        // clear() empties the whole preference file, not only OFFLINEKEY, and runs even when the
        // stored map was unreadable.
        mEditor.clear();
        mEditor.apply();

        voLog.i(MDTAG, "[END] deleteAllLicenseMediaDrm");
        return 0;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public int deleteExpiredLicensesMediaDrm(DRM_TYPE mDrmType) {
        // Does nothing and reports 0.
        return 0;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public boolean isCryptoSchemeSupportedMediaDrm(UUID uuid) {
        // Reports false until a MediaDrm exists, even though the static check below needs no
        // instance.
        if (null == mMediaDrm)
            return false;
        return MediaDrm.isCryptoSchemeSupported(uuid);
    }

    @Override
    public void closeSessionMediaDrm() {
        // Closes only the session; the MediaDrm and its reference count stay, and uninitMediaDrm
        // later skips the close because the ID is null.
        if (mMediaDrm == null)
            return;

        if (mMediaDrmSessionID != null) {
            mMediaDrm.closeSession(mMediaDrmSessionID);
            // Reopening with initDrmStackMediaDrm afterwards runs initMediaDrm again, so it adds a
            // reference that needs its own uninitDrmStackMediaDrm.
            mMediaDrmSessionID = null;
        }
    }

    @Override
    public void notifyAbortMediaDrm() {
        // Only sets the flag; initMediaDrm clears it again when it creates a MediaDrm.
        mUserAbort = true;
    }

    /**
     * Logs each MediaDrm event and takes no other action.
     */
    private class MediaDrmEventListener implements MediaDrm.OnEventListener {

        @Override
        public void onEvent(MediaDrm md, byte[] sessionId, int event, int extra, byte[] data) {
            voLog.i(MDTAG, "[INFO] MediaDrmEventListener::onEvent ");
        }
    }

    /**
     * The DrmManagerClient-path methods from here to the end return fixed values or do nothing,
     * and touch no field.
     */
    @Override
    public int initDrmStackDrmManagerClient() {
        return 0;
    }

    @Override
    public int uninitDrmStackDrmManagerClient() {
        return 0;
    }

    @Override
    public int checkRightStatusDrmManagerClient(String playReadyHeader) {
        return 0;
    }

    @Override
    public byte[] generateLicenseChallengeDrmManagerClient(String playReadyHeader, String strDRMInfo) {
        return new byte[0];
    }

    @Override
    public int processLicenseResponseDrmManagerClient(String licResponse) {
        return 0;
    }

    @Override
    public ContentValues getLicenseDetailsDrmManagerClient(String playReadyHeader) {
        return null;
    }

    @Override
    public int deleteLicenseDrmManagerClient(String playReadyHeader) {
        return 0;
    }

    @Override
    public int deleteAllLicensesDrmManagerClient() {
        return 0;
    }

    @Override
    public int deleteExpiredLicensesDrmManagerClient() {
        return 0;
    }

    @Override
    public boolean isCryptoSchemeSupportedDrmManagerClient(UUID uuid) {
        return false;
    }

    @Override
    public void closeSessionDrmManagerClient() {

    }

    @Override
    public void notifyAbortDrmManagerClient() {

    }
}
