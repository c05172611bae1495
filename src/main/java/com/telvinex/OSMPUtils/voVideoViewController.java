package com.telvinex.OSMPUtils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.telvinex.OSMPRender.voGLRenderWrapper;

import java.util.concurrent.locks.ReentrantLock;

public class voVideoViewController implements voGLRenderWrapper.onGLRenderListener {

	private SurfaceTextureListenerImpl mTextureListener;
	private EventHandler mEventHandler;
	private final ReentrantLock mLock = new ReentrantLock();
	
	private Context mContext;

	private int mScreenWidth;
	private int mScreenHeight;
	private View mView;
	private SurfaceHolder mSurfaceHolder;


	private int mWidthVideo;
	private int mHeightVideo;
	
	/**
	 * Set through SetParam 15; values 1, 0 (with mbKeepAspectRatio) and 5 change how
	 * updateViewSize and refreshDisplayOnMain behave.
	 */
	private int mZoomMode = 1;

	private boolean mbKeepAspectRatio;	
	
	private voOSRect mDestRect;
	
	private int mRenderType;

	/**
	 * Index of the destination box whose resize awaits confirmation; mWaitingSurfaceChange is true
	 * from a resize until SetParam 4135 arrives.
	 */
	private int mUpdateVideoDestIndex = 0;
	private boolean mWaitingSurfaceChange = false;
	
	private static final int messageAddSecondView = 0xF0F00008;
	private static final int messageUpdateDisplaySize = 0xF0F0000B;
	
	/**
	 * Shares mView's parent and layout params; handleExternalMessage 42 toggles which of the two
	 * views is visible by alpha.
	 */
	private View mSecondView;
	private onViewChangeListener mViewChangeListener;

	/**
	 * When set, updateViewSize reports each new view size to the listener under 65545.
	 */
	private boolean mbEnforceSWVideoScaling;
	private static final String TAG = "@@@voVideoViewController";

	/**
	 * Created lazily by initGLView and only released by destory; glWrapper is reused if already
	 * present.
	 */
	GLSurfaceView glSurfaceView = null;
	voGLRenderWrapper glWrapper = null;

	public void destory() {
		glWrapper = null;
		glSurfaceView = null;
	}
	
	private class SurfaceTextureListenerImpl implements TextureView.SurfaceTextureListener {
    	// Called when the SurfaceTexture texture is ready
		public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
			voLog.i(TAG, "onSurfaceTextureAvailable");
			// The new Surface goes through SetParam, whose case 102 forwards it unchanged to the
			// listener.
			Surface sf = new Surface(surface);
			SetParam(102L, sf);
        }

    	// Called when the SurfaceTexture texture is about to be destroyed
		public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
			voLog.i(TAG, "onSurfaceTextureDestroyed");
			// Returning true lets TextureView release the SurfaceTexture, which nothing else does.
			return true;
        }

    	// Called when the SurfaceTexture texture geometry has changed
		public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
			voLog.i(TAG, "onSurfaceTextureSizeChanged");
        }

    	// Called when the SurfaceTexture texture is updated via SurfaceTexture.updateTexImage()
		public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }
    }
    
	/**
	 * Handler messages run on the constructing thread's looper, or on the main looper when that
	 * thread has none, so view work posted here happens on that thread.
	 */
	public voVideoViewController() {
		Looper looper;
		if ((looper = Looper.myLooper()) != null) {
			mEventHandler = new EventHandler(looper);
			voLog.v(TAG,  "Looper.myLooper()");
		} else if ((looper = Looper.getMainLooper()) != null) {
			mEventHandler = new EventHandler(looper);
			voLog.v(TAG,  "getMainLooper()");
		} else {
			mEventHandler = null;
		}		
	}
	
	/**
	 * Clears the pending-resize bookkeeping and only hides the second view; reset is what removes
	 * it from the layout.
	 */
	public void stop() {	
		
		mUpdateVideoDestIndex = 0;
		mWaitingSurfaceChange = false;
		
		if(mSecondView != null){
			mSecondView.setVisibility(View.INVISIBLE);		}
	}
	
	/**
	 * Adds a voTextureView to mView's parent using mView's layout params, fully transparent until
	 * an exchange message raises its alpha. Its surface reaches the listener through
	 * onSurfaceTextureAvailable.
	 */
	private void addSecondTextureViewInside() {
		voLog.i(TAG, "addSecondTextureView step 1 " + mSecondView);
		
		if(mSecondView != null) {			
			return;
		}
		
		try {
			voLog.i(TAG, "addSecondTextureView step 2 " + mSecondView);
			// mView must already be attached to a ViewGroup; otherwise this throws and the catch
			// below handles it.
			ViewGroup layout = (ViewGroup)mView.getParent();
			ViewGroup.LayoutParams lp = mView.getLayoutParams();

			mSecondView = new voTextureView(mContext);
			voLog.i(TAG, "addSecondTextureView step 3 " + mSecondView);
			layout.addView(mSecondView, lp);
			voLog.i(TAG, "addSecondTextureView step 4 " + mSecondView);
			mTextureListener = new SurfaceTextureListenerImpl();
			((voTextureView)mSecondView).setSurfaceTextureListener(mTextureListener);
			voLog.i(TAG, "addSecondTextureView step 5 " + mSecondView);
			mSecondView.setAlpha(0.0f);
			
			if((mView != null) && (mView instanceof voSurfaceView))	{
				((voSurfaceView)mView).addRelevanceTextureView(mSecondView);
			}

			voLog.i(TAG, "Add second textureview, SURFACE");
			
	    } catch (Exception e) {
	        e.printStackTrace();
	        // Not added: a later call tries again.
	        mSecondView = null;
	    }
    }

	public void setViewChangeListener(onViewChangeListener l){
		mViewChangeListener = l;
	}
	
	public void SetDisplaySize(int width, int height) {
		mScreenWidth = width;
		mScreenHeight = height;
	}

	/**
	 * Always returns 0; cases 15 and 10498 update local state before forwarding, and 51, 59 and
	 * 4135 are handled here without forwarding.
	 */
	public int SetParam(long paramID, Object pParam) {
		
		switch((int)paramID) {
		case 15:
			mZoomMode = (Integer)pParam;
			if(null != mViewChangeListener){
				mViewChangeListener.onSetParam(paramID, pParam);
			}
			break;
			
		case 10498: {
			// Values other than 0 and 1 leave mbKeepAspectRatio unchanged but are still forwarded.
			int nParam = (Integer)pParam;
			if(nParam == 1) 
				mbKeepAspectRatio = true;
			else if (nParam == 0)
				mbKeepAspectRatio = false;
		
			if(null != mViewChangeListener){
				mViewChangeListener.onSetParam(paramID, pParam);
			}
			}
			break;
		
		// Shows the second view transparently again and refreshes with index 0 on the calling
		// thread, without posting to the handler.
		case 51:
		case 59:
			if(mSecondView != null){
				mSecondView.setVisibility(View.VISIBLE);
				mSecondView.setAlpha(0.0f);
			}
			refreshDisplayOnMain(0);
			break;
		
		// Surface change confirmed: reports the pending index, which is the highest one requested
		// while waiting, and then clears it.
		case 4135:
			mWaitingSurfaceChange = false;
			mLock.lock();
			voLog.i(TAG, "#VideoDes VOOSMP_PID_SURFACE_CHANGED Index:%d", mUpdateVideoDestIndex);
			notifyUpdateVideoDestBoxFinish(mUpdateVideoDestIndex);
			mUpdateVideoDestIndex = 0;
			mLock.unlock();
			break;
			
		case 102:
			if(null != mViewChangeListener){
				mViewChangeListener.onSetParam(paramID, pParam);
			}
			break;
			
		default:
			if(null != mViewChangeListener){
				mViewChangeListener.onSetParam(paramID, pParam);
			}
			break;
		}
		return 0;
	}
	
	
	public class EventHandler extends Handler {

        public EventHandler(Looper looper) {
            super(looper);
        }

		@Override
		public void handleMessage(Message msg) {

			if (mEventHandler == null) {
				voLog.e(TAG, "voID3ContainerImpl went away with unhandled events");
				return;
			}
			switch(msg.what) {			
			case messageAddSecondView:
				addSecondTextureViewInside();
				break;
				
			// arg1 carries the videoDestIndex passed to setVideoDestBox.
			case messageUpdateDisplaySize:
				voLog.i(TAG, "#VideoDes  messageUpdateDisplaySize:%d", msg.arg1);
				refreshDisplayOnMain(msg.arg1);
				break; 
			
			default:
				break;
			}
		}
	}
	
	/**
	 * Message 15 reapplies the fixed buffer size. Message 42 works only on API 14 and later with a
	 * second view present; arg1 1 shows the first view, arg1 2 shows the second, and any other
	 * value only logs.
	 */
	public void handleExternalMessage(Message msg) {

		switch(msg.what) {
			case 15 :
				setFixedSizeInternal();
				break;
				
			case 42 :
				if((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) && (mSecondView != null)) {
			
					if(msg.arg1 == 1) {
						if(mView instanceof TextureView) {
							mView.setAlpha(1.0f);
						}
						mSecondView.setAlpha(0.0f);
					} else if(msg.arg1 == 2) {
						mSecondView.setAlpha(1.0f);
						if(mView instanceof TextureView) {
							mView.setAlpha(0.0f);
						}
					}
					voLog.i(TAG, "VOOSMP_CB_SURFACE_EXCHANGED, param1 = %d, " +
							"First Surface alpha value is %f, Second Surface alpha value is %f.",
							msg.arg1, mView.getAlpha(), mSecondView.getAlpha());
				}
				break;		
		}
	}
	
	
	/**
	 * Sets the holder's buffer to the screen size oriented like the video. For example, video
	 * 1280x720 on a 1080x1920 screen gives 1920x1080. Skipped for render type 3 or an unknown
	 * video size.
	 */
	private void setFixedSizeInternal() {
		if(3 == mRenderType)
			return;
		
		
		if (mSurfaceHolder == null || mWidthVideo <= 0 || mHeightVideo <= 0)	return;
		
		int w = 0;
		int h = 0;
		if (mWidthVideo > mHeightVideo) {
			w = Math.max(mScreenWidth, mScreenHeight);
			h = Math.min(mScreenWidth, mScreenHeight);
		} else {
			w = Math.min(mScreenWidth, mScreenHeight);
			h = Math.max(mScreenWidth, mScreenHeight);
		}
				
		//we can't fixed the surfaceview size if it's aspect ratio doesn't match the video size  	
		//before API level 14
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// For example, a 640x360 video on a 1920x1080 screen is smaller, so the buffer stays
			// 640x360.
			if ((mWidthVideo <w) || (mHeightVideo <h)) {
				w = mWidthVideo;
				h = mHeightVideo;
			}
		}
		
		mSurfaceHolder.setFixedSize(w, h);
	
	}

	public voVideoViewController withContext(Context ctx) {
		mContext = ctx;
		
		return this;
	}
	

	/**
	 * Restores playback defaults; zoom mode 0 and keep-aspect true differ from the field
	 * initializers of 1 and false.
	 */
	public void reset() {		
		mDestRect = null;

		mWidthVideo = 0;
		mHeightVideo = 0;
		
		mZoomMode = 0;
		mbKeepAspectRatio = true;
		
		// The second view leaves its layout, so the next playback's view does not pile up beside it.
		if(null != mSecondView) {
			mSecondView.setVisibility(View.INVISIBLE);
			if(mSecondView.getParent() instanceof ViewGroup) {
				((ViewGroup)mSecondView.getParent()).removeView(mSecondView);
			}
			mSecondView = null;
		}
	}
	
	/**
	 * Returns 0 if the GL view exists or was created. It returns one negative code when the view
	 * or context is missing, and another when an Activity context reports less than OpenGL ES 2.0
	 * and the wrapper does not detect an emulator.
	 */
	private int initGLView() {
		if(null != glSurfaceView)
			return 0;
		
		if((null == mView) || (null == mContext))
			return -2147483639;
		
		
		// Non-Activity contexts skip the ES version check.
		if(Activity.class.isInstance(mContext)) {
			Activity a = (Activity) mContext;
			final ActivityManager activityManager =			        
			    		(ActivityManager) a.getSystemService(Context.ACTIVITY_SERVICE);	
			final ConfigurationInfo configurationInfo =			
			    		activityManager.getDeviceConfigurationInfo();
			final boolean supportsEs2 =			
			    		configurationInfo.reqGlEsVersion >= 0x20000 ||				
			    		voGLRenderWrapper.isProbablyEmulator();	
			
			if(!supportsEs2)
				return -2147483634;
		}
		
		glSurfaceView = new GLSurfaceView(mContext);
		if(voGLRenderWrapper.isProbablyEmulator())
			glSurfaceView.setEGLConfigChooser( 8, 8, 8, 8, 16, 0 );
		
		glSurfaceView.setEGLContextClientVersion(2);
		if(null == glWrapper) {
			glWrapper = new voGLRenderWrapper(this);
			glWrapper.setLibraryPath(null);
		}
		glSurfaceView.setRenderer(glWrapper);
		
		ViewGroup layout = (ViewGroup)mView.getParent();
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);		
		// Placed at child index 1 of mView's parent, filling it, so mView must already have a
		// parent.
		layout.addView(glSurfaceView, 1, lp);
		return 0;
	}

	/**
	 * Called by the wrapper once GL is ready; hands the native wrapper to the listener under
	 * 69640, so a listener must be set by then.
	 */
	public void onGLInitFinish() {
		mViewChangeListener.onSetParam(69640L, glWrapper.getNativeWrapper());
	}

	/**
	 * Returns a negative code until initGLView has created the GL view.
	 */
	public int enableGLView(boolean bEnable) {
		if(null == glSurfaceView) {
			return -2147483641;
		} else {
			if(bEnable) {
				glSurfaceView.setVisibility(View.VISIBLE);
			} else {
				glSurfaceView.setVisibility(View.INVISIBLE);
			}
		}
		return 0;
	}
	
	/**
	 * Type 3 creates the GL view once and shows it; other types hide it if it exists. Context and
	 * view should be set first, or initGLView returns an error and the GL view stays absent.
	 */
	public void setRenderType(int type) {
		mRenderType = type;
		if(3 == mRenderType) {
			initGLView();
			enableGLView(true);
		} else {
			enableGLView(false);
		}
	}
	
	/**
	 * Re-applies the current render type, because a type 3 set before the view existed could not
	 * build the GL view.
	 */
	public voVideoViewController withSurfaceView(View view, SurfaceHolder holder) {
		mView = view;
		mSurfaceHolder = holder;
		setRenderType(mRenderType);
		return this;
	}
	
	/**
	 * Posted so the view is added on the handler's thread rather than the caller's.
	 */
	public void addSecondTextureView() {
		if(null != mEventHandler)
			mEventHandler.sendEmptyMessage(messageAddSecondView);
    }
	
	public voVideoViewController setVideoSize(int width, int height) {
		mWidthVideo= width;
		mHeightVideo = height;		
		return this;
	}
	
	public voVideoViewController withEnforceSWVideoScaling(boolean enable){
		mbEnforceSWVideoScaling = enable;
		return this;
	}
	
	private void checkOrientationAndScreenSize(){		
        if((mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) && (mScreenWidth < mScreenHeight)) {
        	int temp = mScreenWidth;
        	mScreenWidth = mScreenHeight;
        	mScreenHeight = temp;
        	voLog.i(TAG, "Exchange screen width and height, new width is %d, new height is %d .", mScreenWidth, mScreenHeight);
        }
	}
	
	/**
	 * Gives both views the same size. With enforced software scaling and zoom mode 1, or mode 0
	 * with aspect kept, the size is sent to the listener as a voOSVideoFormatImpl.
	 */
	private void updateViewSize(int w, int h)
	{
		if(null == mView)
			return;
		
    	final ViewGroup.LayoutParams lp = mView.getLayoutParams();
    	lp.width = w;
    	lp.height = h;
    	mView.setLayoutParams(lp);
    	
    	if(mSecondView != null) {
    		final ViewGroup.LayoutParams lp2 = mSecondView.getLayoutParams();
        	lp2.width = w;
        	lp2.height = h;
        	mSecondView.setLayoutParams(lp2);
    	}
    	
    	if(mbEnforceSWVideoScaling && null != mViewChangeListener &&
    			(mZoomMode == 1 || 
    			 mZoomMode == 0 && mbKeepAspectRatio )){
    		voOSVideoFormat format = new voOSVideoFormatImpl(w,h,0);
    		mViewChangeListener.onSetParam(65545L, format);
    	}
	}
	
	/**
	 * Under render type 3 this returns true without doing anything. A box with zero width or
	 * height returns false and keeps the previous rect. A box from (0,0) to (1920,1080) gives
	 * 1920x1080.
	 */
	public boolean setVideoDestBox(voOSRect Destbox, int videoDestIndex) {
		if(3 == mRenderType)
			return true;
		
		mLock.lock();
		int w = Destbox.Right() - Destbox.Left();
		int h = Destbox.Bottom() - Destbox.Top();

		voLog.i(TAG, "#VideoDes setVideoDestBox :%d w:%d, h:%d", videoDestIndex, w, h);
		if((0 == w) || (0 == h)) {
			mLock.unlock();
			return false;
		}
		
		mDestRect = Destbox;
		mLock.unlock();
		
		if(Looper.myLooper() == Looper.getMainLooper()) {
			refreshDisplayOnMain(videoDestIndex);
		}else{
			final Message message = mEventHandler.obtainMessage(messageUpdateDisplaySize, videoDestIndex, -1, null);
			mEventHandler.sendMessage(message);
		}
		return true;
	}

	/**
	 * An unchanged size causes no surface change, so completion is reported now. If an earlier
	 * resize is still waiting, only the higher index is kept for when 4135 arrives.
	 */
	private void refreshDisplayOnMain( int index ) {
		if(3 == mRenderType)
			return;
		
		if(null == mDestRect)
			return;
		
		// With no view there is nothing to resize, so completion is reported at once.
		if(mView == null) {
			notifyUpdateVideoDestBoxFinish(index);
			return;
		}
		
		mLock.lock();
		int w = mDestRect.Right() - mDestRect.Left();
		int h =  mDestRect.Bottom() - mDestRect.Top();

		final ViewGroup.LayoutParams lp = mView.getLayoutParams();
		if(lp.width == w && lp.height == h) {
			if(mWaitingSurfaceChange) {
				if(index > mUpdateVideoDestIndex)
				{
					mUpdateVideoDestIndex = index;
					voLog.i(TAG, "#VideoDes update index to :%d", mUpdateVideoDestIndex);
				}
			} else {
				notifyUpdateVideoDestBoxFinish(index);
			}
			mLock.unlock();
			return;
		}
		
		updateViewSize(w, h);
		voLog.i(TAG, "#VideoDes updateViewSize w:%d h:%d index:%d", w, h, index);
		
		// Off-center negative offset: move the views to the destination position
		if((5 == mZoomMode) && (mDestRect.Left() < 0) && (mDestRect.Left() != mScreenWidth - mDestRect.Right())) {
			// For a 1920-wide screen, Left -100 and Right 1900 give 20, not -100, so the views
			// move; Left -100 and Right 2020 give -100, a centered crop, so they stay.
			if(mView instanceof voSurfaceView) {
				((voSurfaceView)mView).voSetX(mDestRect.Left());
				((voSurfaceView)mView).voSetY(mDestRect.Top());
				
				if(mSecondView != null) {
					mSecondView.setX(mDestRect.Left());
					mSecondView.setY(mDestRect.Top());
				}
			} else {
				voLog.w(TAG, "please update to use voSurfaceView");
			}
		}
		
		if(null != mViewChangeListener){
			mViewChangeListener.onOtherViewsChange();
		}
		
		// Replaces any earlier pending index, even a higher one, since this resize supersedes it.
		mUpdateVideoDestIndex = index;
		mWaitingSurfaceChange = true;
		mLock.unlock();
	}
	
	/**
	 * Goes through SetParam's default branch, so the listener receives 65571 with the index.
	 */
	private void notifyUpdateVideoDestBoxFinish(int index) {
		SetParam(65571L, index);
	} 

	/**
	 * onSetParam receives forwarded and generated parameters; onOtherViewsChange runs after each
	 * actual view resize.
	 */
	public interface onViewChangeListener{

		public int onSetParam(long paramID, Object pParam);
		public void onOtherViewsChange();
	}
}
