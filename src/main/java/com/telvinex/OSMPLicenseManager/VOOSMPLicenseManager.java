/*
 * Manages one shared DRM license session. A caller gets the singleton from a factory method and
 * queues preference maps; open() then reads the first map to pick a scheme, license URL, custom
 * data and retriever, and builds a new DrmAdapter. isUUIDSupported checks a 16-byte scheme UUID
 * and sets up the matching DRM stack. License acquisition then runs either on the calling thread
 * or through an AsyncTask: it checks existing rights, builds a challenge, posts it through a
 * LicenseRetriever and hands the reply back to the adapter. A bit-flag state word guarded by a
 * ReentrantLock, together with a ConditionVariable, coordinates the open, busy, ready and abort
 * steps across threads, and the nested VOLicRetrieverImpl handles the HTTP(S) exchange.
 */
package com.telvinex.OSMPLicenseManager;

import android.content.Context;
import android.media.UnsupportedSchemeException;
import android.os.AsyncTask;
import android.os.Build;
import android.os.ConditionVariable;
import android.text.TextUtils;
import android.util.Base64;

import com.telvinex.OSMPUtils.voLoadJNI;
import com.telvinex.OSMPUtils.voLog;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class VOOSMPLicenseManager implements DrmLicenseManager
{
    /**
     * Parsed only for the PLAYREADY scheme in doLicenseAcquisition and cleared by open; a null
     * value steers acquireLicense toward the header-less request path.
     */
    private DrmProtectionHeader 		mProtectionHeader       = null;
    /**
     * Session id returned by the MediaDrm stack in isUUIDSupported; setDrmInitData copies it as
     * the engine's init data on the MediaDrm path.
     */
    private byte[]                      mMediaDrmSessionID      = null;
    /**
     * Either supplied by the first preference map or, when null, created in acquireLicense and
     * reused for later acquisitions.
     */
    private LicenseRetriever 			mLicenseRetriever       = null;
    private static final int 			KID_LENGTH        		= 16;
    /**
     * Key id handed over with the init data: 16 bytes copied from the protection header for
     * PLAYREADY over MediaDrm, otherwise a single zero byte.
     */
    private byte[]  					mSwappedKid             = null;
    /**
     * Passed into every license challenge; open stores null instead of an empty string.
     */
    private String  					mCustomData             = null;
    private DrmAdapter                  mDrmAdapter             = null;
    /**
     * True only for the two listed manufacturer and model combinations, which then never default
     * to MediaDrm.
     */
    private static final boolean		mIsAmznOldDevice        = 		//MediaDRM only supports on some "Good" devices
            Build.MANUFACTURER.equals("Amazon") &&
                    (Build.MODEL.equals("AFTB") ||
                            Build.MODEL.equals("AFTM"));

    /**
     * Chooses between the MediaDrm stack and the session-id based stack; needs API level
     * JELLY_BEAN_MR2 or later and none of the excluded devices, and open forces it on for
     * WIDEVINE.
     */
    private boolean                     mIsUseMediaDrm          = (!mIsAmznOldDevice&&(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR2));	//use the MediaDrm API
    private String                      TAG                     = "@@@VOOSMPLicenseManger";

    /**
     * Static, so once a load succeeds every later loadJNI call skips loading; it is set only by
     * loadJNI.
     */
    private static boolean              isJniLoaded             = false;
    /**
     * The single shared instance handed out by the factory methods; newLicenseManager sets it back
     * to null when init fails.
     */
    private static VOOSMPLicenseManager mLicenseManager         = null;

    //Status flags
    private static final long           CLOSED                  = 0b00000000;  	//close state
    private static final long           INIT                    = 0b00000001;   //init state
    private static final long           OPEN                    = 0b00000010;   //open state

    /**
     * Each flag occupies its own bit so mState can combine them, for example OPEN|BUSY;
     * updateState decides which bits each transition clears or keeps.
     */
    private static final long           SUCCESS                 = 0b00000100;   //success state
    private static final long           FAILED                  = 0b00001000;   //failed state

    private static final long           BUSY                    = 0b00010000;   //now is acquiring license
    private static final long           READY                   = 0b00100000;   //ready to get DRM init data
    private static final long           USER_ABORT              = 0b01000000;   //set on user abort

    /**
     * Read and written only under mMutex, through getState and updateState.
     */
    private long                        mState                  = CLOSED;       //initial state

    /**
     * License server URL from the first preference; in acquireLicense it overrides the URL carried
     * in the protection header.
     */
    private String                      mLA_URL                 = null;
    private Context                     mContext                = null;
    /**
     * Session id from the non-MediaDrm stack; zero means no session, which isUUIDSupported treats
     * as a failed setup when mMediaDrmSessionID is also null.
     */
    private int                         mDrmManagerClientSessionID = 0;
    private ReentrantLock               mMutex                  = new ReentrantLock();
    /**
     * Built by setDrmInitData: either a copy of the MediaDrm session id, or the tagged
     * header-plus-session-id block for the other stack.
     */
    private byte[]                      mDrmInitData            = null;
    /**
     * Static; set by newLicenseManager before init, which passes it to loadJNI.
     */
    private static String               nativeLibPath           = null;

    /**
     * Compared in isUUIDSupported with the UUID rebuilt from the caller's 16 bytes to decide which
     * scheme is being requested.
     */
    private static final UUID           PLAYREADY_UUID          = new UUID(-7348484286925749626L,-6083546864340672619L);
    private static final UUID           WIDEVINE_UUID           = new UUID(-1301668207276963122L,-6645017420763422227L);
    private UUID                        mCurntSchemeUUID        = null;
    /**
     * Used only when there is neither a preference URL nor a protection header.
     */
    private static final String         WIDEVINE_DEFAULT_LA_URL = "https://widevine-proxy.appspot.com/proxy";
    /**
     * Preference maps queued by addPreference; open uses only the first one and then empties the
     * list.
     */
    private LinkedList<HashMap>         mPrefList               = new LinkedList<HashMap>();
    private int                         useDrmScheme            = PLAYREADY;   //PLAYREADY (default) or WIDEVINE


    /**
     * Native setup and teardown in the library loaded by loadJNI; nativeUninit receives
     * nativeContext.
     */
    private native void nativeInit();
    private native void nativeUninit(long handle);

    /**
     * Private, so instances come only from the static factory methods, which all share one
     * instance.
     */
    private VOOSMPLicenseManager(){}
    /**
     * Returns the shared instance and creates it on the first call; it sets no context and does
     * not run init.
     */
    public static VOOSMPLicenseManager newLicenseMangaer()
    {
        if ((null == mLicenseManager))
        {
            mLicenseManager = new VOOSMPLicenseManager();
        }

        return mLicenseManager;
    }

    /**
     * Like the no-argument form, but it also replaces the context on every call, including when
     * the instance already exists.
     */
    public static VOOSMPLicenseManager newLicenseMangaer(Context context)
    {
        if ((null == mLicenseManager))
        {
            mLicenseManager = new VOOSMPLicenseManager();
        }
        mLicenseManager.setContext(context);

        return mLicenseManager;
    }


    /**
     * The only factory that runs init. It stores libPath, and when the path is empty or loading
     * fails it discards the shared instance and returns null, so the next call starts with a new
     * instance. libPath must not be null, because isEmpty is called on it.
     */
    public static VOOSMPLicenseManager newLicenseManager(Context context, String libPath)
    {
        if((null == mLicenseManager))
        {
            mLicenseManager = new VOOSMPLicenseManager();
        }

        mLicenseManager.setContext(context);
        nativeLibPath = libPath;
        // isEmpty is tested first, so init and loadJNI never run for an empty path.
        if(libPath.isEmpty() || !mLicenseManager.init())
        {
            mLicenseManager = null;
        }

        return mLicenseManager;
    }


    /**
     * Loads the native library and sets the INIT bit. A missing native init symbol is only logged
     * and still counts as success, while a failed library load returns false without touching
     * mState.
     */
    private boolean init()
    {
        if(null == mLicenseManager)
        {
            return  false;
        }

        if(!loadJNI(nativeLibPath))
        {
            return false;
        }

        try
        {
            nativeInit();
        }
        catch (UnsatisfiedLinkError e)
        {
            voLog.e(TAG,"call native function error" + e);
        }

        updateState(INIT);
        return true;
    }


    /**
     * Reads settings from the first queued preference, drops the rest, releases any earlier
     * DrmAdapter and builds a new one. Afterward mState is exactly OPEN. With an empty list, the
     * scheme, URL, custom data and retriever keep the values from the previous open.
     */
    public void open() {

        //1. parse the first entry of the pref list
        Iterator<HashMap> it = mPrefList.iterator();
        if(it.hasNext())
        {
            HashMap iter = it.next();
            // Each preference map needs a DRM_TYPE value because equals is called on it; a value
            // that matches neither constant keeps the earlier scheme.
            if(iter.get(DRM_TYPE).equals(WIDEVINE))
            {
                useDrmScheme = WIDEVINE;
            }
            else if(iter.get(DRM_TYPE).equals(PLAYREADY))
            {
                useDrmScheme = PLAYREADY;
            }
            mLA_URL = (String) iter.get(LA_URL);
            // Empty strings become null, so later code only has to test for null.
            mLA_URL = TextUtils.isEmpty(mLA_URL)? null:mLA_URL;
            mCustomData = (String)iter.get(CUSTOM_DATA);
            mCustomData = TextUtils.isEmpty(mCustomData)? null:mCustomData;
            // May set the retriever to null, in which case acquireLicense builds the default one.
            mLicenseRetriever = (LicenseRetriever)iter.get(LICENSE_RETRIEVER);
        }
        // Only the first entry is ever used; any later entries are dropped here.
        mPrefList.clear();

        //2. open the DrmAdapter
        if(useDrmScheme == WIDEVINE)
        {   //force to use MediaDRM for WideVine, if available
            // This is never set back to false, so later PLAYREADY opens also use MediaDrm.
            mIsUseMediaDrm = true;
        }

        // The previous adapter is released before its replacement is built, so two DRM stacks are
        // never held at once; the DRM info that belonged to it goes with it.
        if(mDrmAdapter!=null)
        {
            mDrmAdapter.uninitDrmStack();
            mDrmAdapter = null;
        }
        mCurntSchemeUUID = null;
        mMediaDrmSessionID = null;
        mDrmManagerClientSessionID = 0;
        mProtectionHeader = null;

        // The adapter takes the current MediaDrm choice, so the WIDEVINE override above has to
        // come first.
        mDrmAdapter = new DrmAdapter(mContext, mIsUseMediaDrm);

        updateState(OPEN);

    }

    /**
     * Aborts an acquisition in progress, moves to CLOSED and tears down the adapter's session and
     * stack. Example: from OPEN|BUSY the abort step gives BUSY|USER_ABORT, and CLOSED then keeps
     * only USER_ABORT, so the state shows that work was interrupted until the next open resets it.
     */
    public void close()
    {
        long curnt_state = getState();
        if(( curnt_state & BUSY)>0)
        {
            mDrmAdapter.notifyAbort(); //abort current license acquisition.
            updateState(USER_ABORT);   //set the abort flag.
            try
            {
                // Waits 50 ms before the adapter is torn down below; an interrupt only cuts the
                // wait short.
                Thread.sleep(50);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }

        updateState(CLOSED);

        //reset the DRM info.
        mCurntSchemeUUID = null;
        mMediaDrmSessionID = null;
        mDrmManagerClientSessionID = 0;

        //close the DrmAdapter
        if(mDrmAdapter!=null)
        {
            mDrmAdapter.closeSession();
            mDrmAdapter.uninitDrmStack();
            mDrmAdapter = null;
        }

    }


    /**
     * Releases the DRM stack and the native context and resets each after release, so repeated
     * calls do nothing more. Unlike close, it neither changes mState nor closes the adapter
     * session.
     */
    public void uninit()
    {
        if(mDrmAdapter!=null)
        {
            mDrmAdapter.uninitDrmStack();
            mDrmAdapter = null;
        }

        if(nativeContext!=0)
        {
            nativeUninit(nativeContext);
            nativeContext = 0;
        }

    }

    /**
     * Null maps are ignored; maps are kept in arrival order and open reads only the earliest one.
     */
    @Override
    public void addPreference(HashMap cv)
    {
        if(cv!=null)
        {
            mPrefList.add(cv);
        }
    }

    /**
     * Returns the live list, so changes made by the caller affect what the next open reads.
     */
    public LinkedList<HashMap> getPreferenceList()
    {
        return mPrefList;
    }

    /**
     * Zero when no native context is held, for example after uninit.
     */
    @Override
    public long getNativeContext()
    {
        return nativeContext;
    }

    /*
        1. check readiness.
        2. check the UUID against the selected DRM scheme
        3. Setup the DrmStack

    */
    private boolean isUUIDSupported(byte[] uuid_bytes)
    {

        // Only a 16-byte UUID on an open manager is considered; anything else is rejected before
        // the adapter is touched.
        if((uuid_bytes==null)||(uuid_bytes.length!=16))
        {
            return false;
        }


        long state = getState();
        if((state&OPEN)==0)
        {
            return false;
        }


        // ByteBuffer reads big-endian, so the first eight bytes form the high half and the last
        // eight the low half, the same order UUID.toString prints.
        ByteBuffer bb   = ByteBuffer.wrap(uuid_bytes);
        long high       = bb.getLong();
        long low        = bb.getLong();
        UUID uuid       = new UUID(high, low);

        //DRM scheme is set before, no need to change DrmFramework, return directly
        if(mCurntSchemeUUID!=null && mCurntSchemeUUID.equals(uuid))
        {
            // The stack is already set up for this scheme, so the existing session is reused.
            return true;
        }
        else if(uuid.equals(PLAYREADY_UUID)&&(useDrmScheme!=PLAYREADY))  //if not set "Playready", returns false
        {
            return false;
        }
        else if(uuid.equals(WIDEVINE_UUID)&&(useDrmScheme!=WIDEVINE))  //if not set "Widevine", returns false
        {
            return false;
        }
        else if(mIsUseMediaDrm)
        {
            // A UUID that matches neither constant also reaches this setup; the adapter's support
            // check below then decides.
            try
            {
                // The MediaDrm stack is named by the UUID string; an unsupported scheme rejects
                // the request and leaves mCurntSchemeUUID unchanged.
                mMediaDrmSessionID = mDrmAdapter.initDrmStack(uuid.toString());
            } catch (UnsupportedSchemeException e)
            {
                e.printStackTrace();
                return false;
            }
        }
        else
        {
            // A zero session id from this stack counts as a failed setup in the check below.
            mDrmManagerClientSessionID = mDrmAdapter.initDrmStack();
        }

        //DRM scheme changed, try to setup the new DrmStack; it is kept only once the setup succeeds
        if(mDrmAdapter.isCryptoSchemeSupported(uuid))
        {
            // Both session ids empty means neither stack produced a session.
            if((mDrmManagerClientSessionID == 0)&&(mMediaDrmSessionID == null))
            {
                return false;
            }
            else            //successfully setup a new drinstack
            {
                // Recording the UUID makes a repeat call with the same bytes take the early return
                // above.
                mCurntSchemeUUID = uuid;
                if(mIsUseMediaDrm)
                {
                    if(uuid.equals(WIDEVINE_UUID))
                    {
                        mDrmAdapter.setDrmScheme(LicenseManagerInterface.DRM_TYPE.DRM_TYPE_WIDEVINE);
                        voLog.i("[DRM SCHEME]","Widevine!");
                    }
                    else if(uuid.equals(PLAYREADY_UUID))
                    {
                        mDrmAdapter.setDrmScheme(LicenseManagerInterface.DRM_TYPE.DRM_TYPE_PLAYREADY);
                        voLog.i("[DRM SCHEME]","PlayReady!");
                    }
                }

                return true;
            }
        }
        else
        {
            return false;
        }
    }

    /**
     * Starts open, so setDrmInitData does not block when no asynchronous task is running;
     * onPreExecute closes it and onPostExecute reopens it.
     */
    ConditionVariable   conVar = new ConditionVariable(true);
    /**
     * Runs one acquisition off the calling thread. AsyncTask calls onPreExecute and onPostExecute
     * on the main thread and doInBackground on a worker thread, and the Base64 header string is
     * passed through. A result of 0 means success.
     */
    private class AsyncLicenseAcquisition extends AsyncTask<String, String, Integer>
    {
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            voLog.i("[ASYNC]","AsyncLicenseAcquisition::onPreExecute");

            // BUSY clears READY, and closing conVar makes any setDrmInitData call wait until this
            // task finishes.
            updateState(BUSY);
            conVar.close();

        }

        @Override
        protected Integer doInBackground(String... str)
        {
            // Exactly one header string is expected; any other count yields 3, which onPostExecute
            // records as FAILED.
            if(str.length!=1)
            {
                return 3;
            }
            voLog.i("[ASYNC]","AsyncLicenseAcquisition::doInBackground");

            // Undoes the Base64 encoding done in asyncDoLicenseAcquisition, restoring the original
            // header bytes.
            byte[] header  = Base64.decode(str[0].getBytes(),Base64.NO_WRAP);
            return doLicenseAcquisition(header);
        }

        @Override
        protected void onPostExecute(Integer integer)
        {

            voLog.i("[ASYNC]","AsyncLicenseAcquisition::onPostExecute");
            // Reopened before setDrmInitData below, because that method blocks on conVar and would
            // otherwise wait forever on this same thread.
            conVar.open();
            // Any non-zero code, including the -2000 from doLicenseAcquisition, counts as failure.
            if(integer == 0)
            {
                updateState(SUCCESS);
            }
            else
            {
                updateState(FAILED);
            }

            setDrmInitData();
        }
    }

    /**
     * Encodes the header as Base64 to fit AsyncTask's String parameter and returns 0 at once; the
     * outcome arrives later through mState and setDrmInitData.
     */
    private int asyncDoLicenseAcquisition(byte[] header)
    {
        byte[] base64Header = Base64.encode(header, Base64.NO_WRAP);
        String headerStr = new String(base64Header);
        voLog.i(TAG,"[JXXJ] asyncDoLicenseA");
        AsyncLicenseAcquisition licenseTask = new AsyncLicenseAcquisition();
        licenseTask.execute(headerStr);

        return 0;
    }

    /**
     * Returns 0 when the existing rights are valid or the server reply is accepted, -2000 when no
     * challenge or no reply could be obtained, and otherwise the adapter's result for the reply.
     * It runs on the worker thread for the asynchronous path and on the caller's thread for
     * setInitData.
     */
    private int doLicenseAcquisition(byte[] header)
    {
        // close() may drop mDrmAdapter while an asynchronous acquisition runs; the released
        // adapter then refuses the remaining calls.
        DrmAdapter          adapter         = mDrmAdapter;
        // Starts non-zero, so WIDEVINE, which skips the rights check, always goes on to acquire a
        // license.
        int                 rightStatus     = 3;
        String              headerStrUntouched = null;
        String              headerStrTouched = null;
        //1. check the current rights.
        voLog.i(TAG,"[BEGIN] doLicenseAcquisition");


        // new String rebuilds the header text using the platform default charset.
        headerStrUntouched = new String(header);

        voLog.i(TAG,"header :"+headerStrUntouched);

        if(useDrmScheme == PLAYREADY)
        {
            // For PLAYREADY the header is parsed and its re-encoded Base64 form is used to ask the
            // adapter whether valid rights already exist; 0 means they do.
            mProtectionHeader = new DrmProtectionHeader(headerStrUntouched);
            headerStrTouched  = new String(mProtectionHeader.getBase64ByteHeader());
            rightStatus   = adapter.checkRightStatus(headerStrTouched);
        }

        // Stays -2000 unless a reply is processed or the rights are already valid.
        int ret_code = -2000;

        //2. if no sufficient rights, acquire new rights.
        if(rightStatus!= 0)
        {
            byte []         licenseChallenge    = null;
            // The MediaDrm path takes the header exactly as received. The other path needs
            // mProtectionHeader, which only PLAYREADY sets; WIDEVINE forces MediaDrm in open, so it
            // never takes this branch.
            if(mIsUseMediaDrm)
            {
                licenseChallenge = adapter.generateLicenseChallenge(headerStrUntouched, mCustomData);
            }
            else
            {
                headerStrTouched  = new String(mProtectionHeader.getBase64ByteHeader());
                licenseChallenge = adapter.generateLicenseChallenge(headerStrTouched, mCustomData);
            }

            // A null challenge or a null server reply skips processing, so ret_code keeps -2000.
            if(licenseChallenge!=null)
            {
                String licenseResponse = acquireLicense(licenseChallenge); //got the response from server.
                if(licenseResponse!=null)
                {
                    ret_code = adapter.processLicenseResponse(licenseResponse);
                }

            }
        }
        else
        {
            ret_code = 0;
            voLog.i(TAG,"[doAcquireLicense] RIGHTS_VALID");
        }

        voLog.i(TAG,"[END] doLicenseAcquisition");
        return ret_code;
    }


    /**
     * Posts the challenge through the current retriever and returns its reply, or null on failure.
     * The retriever's error code is logged with a label, where 1, 2 and 3 mean connection, server
     * and client errors.
     */
    private String acquireLicense(byte[] challenge)
    {
        String ret = null;
        // The default retriever is built once and cached, so the URL and header fields captured
        // here stay fixed until open replaces the retriever.
        if(mLicenseRetriever == null)
        {
            VOLicRetrieverImpl VOLR = new VOLicRetrieverImpl();
            if(mProtectionHeader !=  null)
            {
                VOLR.setKEYLEN(mProtectionHeader.getKEYLEN());
                VOLR.setKID(mProtectionHeader.getKID());
                VOLR.setLA_URL(mProtectionHeader.getLA_URL());
                VOLR.setLUI_URL(mProtectionHeader.getLUI_URL());
                VOLR.setDS_ID(mProtectionHeader.getDS_ID());
            }

            // The preference URL wins over the header's URL, and the default URL applies only when
            // both are missing.
            if(mLA_URL != null)
            {
                VOLR.setLA_URL(mLA_URL);
            }
            else
            {
                if(mProtectionHeader == null)
                {
                    //If we don't have a URL and we don't have a Protection Header, then assume content use WV DRM
                    VOLR.setLA_URL(WIDEVINE_DEFAULT_LA_URL);
                }
            }

            mLicenseRetriever = VOLR;
        }


        // With a header, the retriever takes the SOAP-style path. Without one, the default
        // retriever posts raw bytes through simpleHttpPost, while a supplied retriever receives a
        // null header.
        if(mProtectionHeader !=null)
        {
            ret = mLicenseRetriever.acquireLicense(
                    mProtectionHeader.getProtectionHeader(),
                    challenge);
        }
        else
        {
            if(mLicenseRetriever instanceof VOLicRetrieverImpl)
            {
                ret = ((VOLicRetrieverImpl)mLicenseRetriever).simpleHttpPost(challenge);
            }
            else
            {
                ret = mLicenseRetriever.acquireLicense(
                        null,
                        challenge);
            }
        }

        if(mLicenseRetriever.getErrorCode()!=0)
        {
            String msg = "License acquisition failed\n";
            switch(mLicenseRetriever.getErrorCode())
            {
                case 1:
                    msg += "HTTP CONNECTION ERROR : ";
                    break;
                case 2:
                    msg += "SERVER ERROR : ";
                    break;
                case 3:
                    msg += "CLIENT ERROR : ";
                    break;
                default:
                    msg += "UNKNOWN ERROR : ";
                    break;
            }
            msg += mLicenseRetriever.getErrorMessage();
            voLog.i(TAG,msg);
        }
        return ret;
    }

    /**
     * Only the eight listed constants are handled; any other value leaves mState unchanged. The
     * int cast is exact because every flag fits in the low byte. For example, BUSY starting
     * from OPEN|READY (0b00100010) gives OPEN|BUSY (0b00010010).
     */
    private void updateState(long state)
    {
        try
        {
            mMutex.lock();

            switch((int)state)
            {
                case (int) CLOSED:

                    // Closing keeps only the USER_ABORT bit if it was set, so an aborted close
                    // stays visible; otherwise the state becomes zero.
                    mState = (((mState&USER_ABORT)>0)? USER_ABORT : CLOSED);
                    break;

                case (int) INIT:
                    mState |= INIT;
                    break;

                case (int) OPEN:
                    // Assignment rather than OR: opening discards every earlier bit, including
                    // INIT and USER_ABORT.
                    mState = OPEN;
                    break;
                case (int) BUSY:
                    mState &= ~READY;
                    mState |= BUSY;
                    break;
                case (int) READY:
                    mState &= ~BUSY;
                    mState |= READY;
                    break;
                case (int) SUCCESS:
                    mState &= ~FAILED;
                    mState |= SUCCESS;
                    break;
                case (int) FAILED:

                    // Failure clears BUSY, READY and SUCCESS together, so only INIT, OPEN or
                    // USER_ABORT can remain next to FAILED.
                    mState &= ~(BUSY | READY | SUCCESS);
                    mState |= FAILED;
                    break;
                case (int) USER_ABORT:
                    // Abort drops OPEN, so setDrmInitData and isUUIDSupported refuse to proceed
                    // afterward.
                    mState &= ~OPEN;
                    mState |= USER_ABORT;
                    break;
            }
        }
        finally
        {
            mMutex.unlock();
        }

    }

    /**
     * The synchronous counterpart of the asynchronous acquisition. It returns FAILED when the
     * manager is not open or is already busy, and SUCCESS at once when it is ready; otherwise it
     * runs the acquisition on the calling thread. After a run it returns SUCCESS whatever the
     * outcome, and the outcome itself is left in mState as SUCCESS or FAILED.
     */
    private long setInitData(byte[] header)    //suppose from Manifest or JS, we have the DRM init data and key Id.
    {
        long state = getState();

        if((state&OPEN)==0)
        {
            return FAILED;
        }

        if((state&BUSY)>0) //the DRM session is acquiring the license, do nothing
        {
            return FAILED;
        }
        else if((state&READY)>0)  //the DRM is already ready, nothing to do anymore, return directly
        {
            return SUCCESS;
        }

        //now the Manager is waiting for DRM init data, prepare and feed the returned DRM init data
        voLog.i(TAG, "[BEGIN] setInitData");
        updateState(BUSY);   //set the session state to be busy, means just doing one thing: get ready for the engine
        //1. fetch the DRM header
        if (0 == doLicenseAcquisition(header))   //now update the associate session with DRM initialization data
        {
           updateState(SUCCESS); //set success.
        }
        else
        {
           updateState(FAILED);
        }
        // conVar is normally open on this path, so this call waits only if an asynchronous task is
        // running.
        setDrmInitData();  //active the engine
        return SUCCESS;
    }

    /**
     * Takes the lock so that a reader on another thread sees the latest value written by
     * updateState.
     */
    private long getState()
    {
        try
        {
            mMutex.lock();
            return mState;
        }
        finally
        {
            mMutex.unlock();
        }
    }

    /**
     * Waits for any asynchronous acquisition, then builds the init data and key id for the engine
     * and sets READY. It does nothing unless the last acquisition succeeded and the manager is
     * still open.
     */
    private void setDrmInitData()
    {
        conVar.block();                             //block the current task until the license acquisition finished.
        long state = getState();
        // A manager closed during the acquisition has no session left to hand to the engine.
        if((state&SUCCESS)==0 || (state&OPEN)==0)
        {
            return;
        }

        voLog.i(TAG,"setDrmInitData");
        if(mIsUseMediaDrm)
        {
            if(useDrmScheme == PLAYREADY)
            {   //[PlayReady]
                // PLAYREADY over MediaDrm copies the first KID_LENGTH (16) bytes of the header's
                // swapped key id, so the header must have been parsed in doLicenseAcquisition.
                mSwappedKid = new byte[KID_LENGTH];
                System.arraycopy(mProtectionHeader.getSwapKid(), 0, mSwappedKid, 0,KID_LENGTH);
            }
            else
            {   //[Widevine]
                mSwappedKid = new byte[1];    //useless for MediaDrm
                mSwappedKid[0] = 0;
            }
            // With MediaDrm the init data is simply a copy of the session id obtained in
            // isUUIDSupported.
            mDrmInitData = new byte[mMediaDrmSessionID.length];
            System.arraycopy(mMediaDrmSessionID, 0, mDrmInitData, 0, mMediaDrmSessionID.length);
        }
        else
        {
            //Build the "mDrmInitData" from the header and the session id
            byte[] data = mProtectionHeader.getByteHeader();
            // Layout: <header>, the raw header bytes, </header>, <sessionid>, four session-id
            // bytes, then </sessionid>.
            String[] tags = {"<header>", "</header>", "<sessionid>", "</sessionid>"};
            // Starts at 4 for the session id; the tags add 8+9+11+12 = 40, so a 100-byte header
            // gives 144 bytes. Tag lengths count characters, which equal bytes because the tags
            // are ASCII.
            int len = 4;
            len += data.length;
            for(int i = 0; i<tags.length; i++)
            {
                len += tags[i].length();
            }
            mDrmInitData = new byte[len];

            int idx = 0;
            for(int i = 0; i < 4; ++i)
            {
                byte[] d = tags[i].getBytes();
                System.arraycopy(d, 0, mDrmInitData, idx, d.length);
                idx += d.length;

                if(i == 0)
                {
                    //Copy the data
                    System.arraycopy(data, 0, mDrmInitData, idx, data.length);
                    idx += data.length;
                }
                else if(i == 2)
                {
                    //Copy the session id
                    byte[] idArray = new byte[4];
                    int tmp = mDrmManagerClientSessionID;
                    // Low byte first: session id 0x01020304 is written as 04 03 02 01.
                    for(int j = 0; j<4; j++)
                    {
                        idArray[j] = (byte)(tmp & 0xff);
                        tmp>>=8;
                    }
                    System.arraycopy(idArray, 0, mDrmInitData, idx, idArray.length);
                    idx+=idArray.length;
                }
            }

            mSwappedKid = new byte[1];
            mSwappedKid[0] = 0;
        }

        // READY clears BUSY, so the next setInitData call takes its early SUCCESS return.
        updateState(READY);
    }

    /**
     * open passes this context to the new DrmAdapter, so it has to be set before open.
     */
    public void setContext(Context context)
    {
        mContext = context;
    }


    /**************************************************/
    /**
     *  Define all the static loading related functions
     */
    private long    nativeContext   = 0;
    /**
     * Base name of the native library, passed together with the path to voLoadJNI.loadProductLib.
     */
    private static final  String       LIB_NAME = "voDRMMediaCrypto";

    /**
     * Returns true at once after an earlier successful load; a failed load leaves isJniLoaded
     * false, so a later call tries again.
     */
    private static boolean loadJNI(String libPath)
    {
        if(isJniLoaded)
        {
            return  isJniLoaded;
        }
        else
        {
            isJniLoaded = voLoadJNI.loadProductLib(libPath,LIB_NAME);
            if(isJniLoaded)
            {
                return isJniLoaded;
            }
            else
            {
                return false;
            }
        }
    }


    /**
     * The default LicenseRetriever. acquireLicense posts a challenge to mLA_URL as text and
     * returns the server's reply, while simpleHttpPost posts raw bytes and returns the reply
     * Base64-encoded. Both record failures in mErrorCode and mErrorMsg, which the caller reads
     * afterward.
     */
    static class VOLicRetrieverImpl implements LicenseRetriever
{
    private static final String TAG = "@@@VOLicRetrieverImpl";
    private int mKEYLEN = -1;
    private String mKID = null;
    private String mLA_URL = null;
    private String mLUI_URL = null;
    private String mDS_ID = null;

    /**
     * Last HTTP status seen by acquireLicense; simpleHttpPost does not update it.
     */
    private int mHTTPStatusCode = 0;
    /**
     * Values set here: 0 for no error, 1 for connection or transport failures, 2 and 3 for server
     * and client SOAP faults, and 268435456 for parse or extraction failures.
     */
    private int mErrorCode = 0;
    private String mErrorMsg = null;


    public VOLicRetrieverImpl() {}

    /**
     * Sends the challenge text to mLA_URL and returns the reply: raw text when protectionHeader is
     * non-null, Base64 bytes otherwise. Every failure returns null after setting mErrorCode and
     * writing diagnostic files through DrmLicMgrUtils.
     */
    @Override
    @SuppressWarnings("null")
    public String acquireLicense(String protectionHeader, byte[] challenge)
    {
        voLog.i(TAG, "acquireLicense");

        String soapMsg = new String(challenge);

        HttpURLConnection httpConn  = null;
        // A non-null header selects the SOAP request headers and a text reply; otherwise the
        // request is a plain POST with a Base64-encoded binary reply.
        boolean isPlayReady = protectionHeader!=null;
        try {

            voLog.i(TAG, "URL is "+mLA_URL);
            URL url = new URL(mLA_URL);
            // For HTTPS the process-wide default socket factory is replaced first, so the
            // connection opened next uses it.
            if(url.getProtocol().toLowerCase().equals("https")) {
                voLog.i(TAG, "acquireLicense uses HTTPS");
                VOLicRetrieverImpl.useDefaultTrustStore();
                httpConn  = (HttpsURLConnection) url.openConnection();
            } else {
                httpConn  = (HttpURLConnection) url.openConnection();
            }

        } catch(Exception e) {
            mErrorCode = 1;
            mErrorMsg = "Unable to create HTTP connection to " + mLA_URL;
            DrmLicMgrUtils.writeFile("Error.txt", mErrorMsg, true);
            return null;

        }

        if(isPlayReady)
        {
            // No request method is set here; HttpURLConnection switches from GET to POST once
            // output is enabled and written.
            httpConn.setDoOutput(true);
            httpConn.setRequestProperty("Content-type","text/xml; charset=utf-8");
            httpConn.setRequestProperty("SOAPAction","\"http://schemas.microsoft.com/DRM/2007/03/protocols/AcquireLicense\"");
        }
        else
        {
            try
            {
                httpConn.setRequestMethod("POST");
            }
            catch (ProtocolException e)
            {
                e.printStackTrace();
            }
            httpConn.setDoOutput(true);
            httpConn.setDoInput(true);
        }


        String retval = "";


        try
        {
            // Writes the challenge bytes in the platform default charset; the stream is closed
            // even if the write fails.
            OutputStream reqStream = httpConn.getOutputStream();

            try
            {
                reqStream.write(soapMsg.getBytes());
            }
            finally
            {
                reqStream.close();
            }
        } catch (Exception ex) {
            mErrorCode = 1;
            mErrorMsg = "Failed to send HTTP POST request";
            DrmLicMgrUtils.writeFile("Error.txt", "Failed to send HTTP POST request to PR license server", true);
            DrmLicMgrUtils.writeFile("LicenseChallenge.txt", soapMsg, false);
            if(protectionHeader!=null)
            {
                DrmLicMgrUtils.writeFile("PRHeader.txt", protectionHeader, false);
            }
            DrmLicMgrUtils.writeFile("RequestHeader.txt", getHTTPHeaderString(httpConn), true);

            return null;
        }

        try
        {
            printHttpHeader(httpConn);
            // getResponseCode sends the request if it has not been sent yet and waits for the
            // status line.
            mHTTPStatusCode = httpConn.getResponseCode();

            if(mHTTPStatusCode >= 400)
            {
                // check HTTPStatusCode, 500 usually indicates a server error
                // The error stream can be read only once: its body serves the fault parsing and
                // HTTPErrorStream.txt.
                String err = null;
                // Only a 500 reply is parsed as a SOAP fault, giving error code 2 or 3; any other
                // status of 400 or above becomes code 1 with the HTTP reason phrase.
                if(mHTTPStatusCode == 500)
                {
                    err = DrmLicMgrUtils.getStringFromInputStream(httpConn.getErrorStream());
                    processErrorStream(new ByteArrayInputStream(err.getBytes()));
                }
                else
                {
                    mErrorCode = 1;
                    mErrorMsg = httpConn.getResponseMessage();
                }
                DrmLicMgrUtils.writeFile("Error.txt", "Failed to read HTTP response", true);
                DrmLicMgrUtils.writeFile("LicenseChallenge.txt", soapMsg, false);

                if(isPlayReady)
                {
                    DrmLicMgrUtils.writeFile("PRHeader.txt", protectionHeader, false);
                }

                DrmLicMgrUtils.writeFile("ResponseHeader.txt", getHTTPHeaderString(httpConn), true);
                if(mHTTPStatusCode == 500)
                {
                    DrmLicMgrUtils.writeFile("HTTPErrorStream.txt", err, true);
                    voLog.e(TAG, "mHTTPStatusCode == 500");
                }
                return null;
            }

            if(isPlayReady)
            {
                retval = extractLicenseResponse(httpConn.getInputStream());
            }
            else
            {
                retval = extractLicenseResponseWV(httpConn.getInputStream());
            }

        }
        catch (Exception ex)
        {
            mErrorCode = 1;
            mErrorMsg = "Failed to read HTTP response";
            DrmLicMgrUtils.writeFile("Error.txt", "Failed to read HTTP response", true);
            DrmLicMgrUtils.writeFile("LicenseChallenge.txt", soapMsg, false);
            if(protectionHeader!=null)
            {
                DrmLicMgrUtils.writeFile("PRHeader.txt", protectionHeader, false);
            }
            DrmLicMgrUtils.writeFile("ResponseHeader.txt", getHTTPHeaderString(httpConn), true);
            return null;
        }

        return retval;
    }

    /**
     * Posts the challenge bytes unchanged and returns the whole reply Base64-encoded without line
     * breaks, or null when the URL is malformed or no response stream is available.
     */
    private String simpleHttpPost(byte[] challenge)
    {
        URL accessurl = null;
        try {
            accessurl = new URL(mLA_URL);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            mErrorCode = 1;
            mErrorMsg = "Unable to create HTTP connection to " + mLA_URL;
            return null;
        }
        HttpURLConnection connection = null;
        InputStream responseStream = null;
        try {
            if(accessurl.getProtocol().toLowerCase().equals("https")) {
                VOLicRetrieverImpl.useDefaultTrustStore();
                connection = (HttpsURLConnection) accessurl.openConnection();
            } else {
                connection = (HttpURLConnection) accessurl.openConnection();
            }

            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setDoInput(true);

            OutputStream out = new BufferedOutputStream(connection.getOutputStream());
            out.write(challenge);
            out.close();

            // HttpURLConnection throws an IOException here for an error status, which the catch
            // turns into code 1 with the exception message.
            responseStream = connection.getInputStream();

        } catch (IOException e) {
            e.printStackTrace();
            mErrorCode = 1;
            mErrorMsg = e.getMessage();
        }
        // Without a response stream (error status or no connection) there is nothing to read.
        if (responseStream == null) {
            if (connection != null)
                connection.disconnect();
            return null;
        }

        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        byte[] data = new byte[1024];
        int count = -1;
        try {
            // Reads in 1024-byte chunks until end of stream; a read error keeps the bytes gathered
            // so far.
            while((count = responseStream.read(data, 0, 1024)) != -1)
                outStream.write(data, 0, count);
        } catch (IOException e) {
            e.printStackTrace();
        }
        connection.disconnect();
        return Base64.encodeToString(outStream.toByteArray(), Base64.NO_WRAP);
    }

    @Override
    public int getHTTPStatusCode()
    {
        return mHTTPStatusCode;
    }


    @Override
    public int getErrorCode()
    {
        return mErrorCode;
    }


    @Override
    public String getErrorMessage()
    {
        return mErrorMsg;
    }


    public void setKEYLEN(int len)
    {
        mKEYLEN = len;
    }


    public void setKID(String id)
    {
        mKID = id;
    }


    public void setLA_URL(String url)
    {
        mLA_URL = url;
    }


    public void setLUI_URL(String url)
    {
        mLUI_URL = url;
    }


    public void setDS_ID(String id)
    {
        mDS_ID = id;
    }

    /**
     * Wraps the challenge text in the Body element of a SOAP envelope and returns the whole XML
     * document as a string.
     */
    private String getSOAPRequest(byte[] challenge)
    {
        String retval = new StringBuilder()
                .append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
                .append("<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">")
                .append("<soap:Body>")
                .append(new String(challenge))
                .append("</soap:Body>")
                .append("</soap:Envelope>")
                .toString();
        return retval;
    }

    /**
     * Parses the 500 reply body as XML. The first faultcode element sets mErrorCode to 2 for
     * soap:Server or 3 for soap:Client, and mErrorMsg comes from the first faultstring. A missing
     * or unknown faultcode, or any read or parse exception, sets 268435456; a missing faultstring
     * changes only the message.
     */
    private void processErrorStream(InputStream is)
    {
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        dbFactory.setExpandEntityReferences(false);
        DocumentBuilder dBuilder;
        try {

            StringBuilder sb = new StringBuilder();
            // Read character by character and re-encoded to bytes, so the parser works on the
            // complete text held in memory.
            BufferedReader in = new BufferedReader(new InputStreamReader(is));
            if (in != null) {
                int cp;
                while ((cp = in.read()) != -1) {
                    sb.append((char) cp);
                }
                in.close();
            }

            dBuilder = dbFactory.newDocumentBuilder();
            InputSource src = new InputSource(new ByteArrayInputStream(sb.toString().getBytes()));
            Document doc = dBuilder.parse(src);
            NodeList nl = doc.getElementsByTagName("faultcode");
            if(nl==null || nl.getLength()==0 || nl.item(0).getNodeType() != Node.ELEMENT_NODE)
            {
                mErrorCode = 268435456;
                mErrorMsg = "No faultcode";
                return;
            }
            String code = ((Element)nl.item(0)).getTextContent();
            if(code.equals("soap:Server"))
            {
                mErrorCode = 2;
            }
            else if(code.equals("soap:Client"))
            {
                mErrorCode = 3;
            }
            else
            {
                mErrorCode = 268435456;
                mErrorMsg = "Unknown faultcode '" + code + "'";
                return;
            }

            nl = doc.getElementsByTagName("faultstring");
            if(nl==null || nl.getLength()==0 || nl.item(0).getNodeType() != Node.ELEMENT_NODE)
            {
                mErrorMsg = "faultstring is not available";
                return;
            }
            mErrorMsg = ((Element)nl.item(0)).getTextContent();

        } catch (Exception e) {
            mErrorCode = 268435456;
            mErrorMsg = "";
        }
    }

    /**
     * Returns every byte of the body Base64-encoded; a read error is only printed, so a partial
     * body may be returned.
     */
    private String extractLicenseResponseWV(InputStream is)
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] data = new byte[1024];
        int count = -1;
        try {
            while((count = is.read(data)) != -1)
                baos.write(data, 0, count);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Returns the body as text read with the platform default charset, or null with code 268435456
     * if reading fails.
     */
    private String extractLicenseResponse(InputStream is)
    {

        StringBuilder sb = new StringBuilder();
        BufferedReader in = new BufferedReader(new InputStreamReader(is));
        try
        {
            if (in != null) {
                int cp;
                while ((cp = in.read()) != -1) {
                    sb.append((char) cp);
                }
                in.close();
            }
        }
        catch(Exception ex)
        {
            mErrorCode = 268435456;
            mErrorMsg = "Unable to extract license response";
            return null;
        }
        return sb.toString();
    }

    /**
     * Writes one line per header field, each preceded by a newline, so the result starts with a
     * line break. The status line has a null key and is written as its values only, while a normal
     * field reads like "Content-Type : text/xml".
     */
    private String getHTTPHeaderString(HttpURLConnection httpConn)
    {
        String retval="";
        Map<String, List<String>> res = httpConn.getHeaderFields();
        if (res!=null)
        {
            for (Map.Entry<String, List<String>> entry : res.entrySet())
            {
                String field = "";
                if (entry.getKey() != null)
                {
                    field += (entry.getKey() + " :");
                }

                for (String t : entry.getValue())
                {
                    field += (" " + t);
                }
                retval += "\n";
                retval += field;
            }
        }
        return retval;
    }

    private void printHttpHeader(HttpURLConnection httpConn)
    {
        voLog.i(TAG, getHTTPHeaderString(httpConn));
    }

    /**
     * Install an SSL socket factory that validates server certificates with the platform's default trust store
     */
    public static void useDefaultTrustStore() {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory load the platform's default trust anchors.
            tmf.init((KeyStore) null);
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, tmf.getTrustManagers(), new SecureRandom());
            // Affects every HttpsURLConnection created afterward in the process, not only this
            // retriever's.
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
            // A failure is only printed, leaving the earlier default factory in place.
            e.printStackTrace();
        }
    }
}

}
