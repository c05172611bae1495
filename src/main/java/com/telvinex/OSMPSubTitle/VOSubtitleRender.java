/*
 * Renders parsed subtitles over an Android video view. A JSON string goes through
 * VOSubTitleJsonParser into a VOSubtitleInfo, and render and handleRawData post it to a Handler,
 * which clears the old overlay and builds a new one. The overlay is a full-size RelativeLayout
 * added to the surface's parent; it holds a custom TextView that paints text rows and in-view
 * pictures in onDraw, plus bordered LinearLayouts for decoded image subtitles. Positions in the
 * data are percentages of the subtitle area, turned into pixels by toRealX and toRealY from width
 * and height, which the text view refreshes on each draw. setSurfaceView or previewSubtitle has to
 * come first, since render drops input while there is no surface; deposit and withdraw keep
 * picture bytes in the parser's store by id, and mLock guards the pending list and overlay setup
 * and teardown between caller threads and the handler.
 */
package com.telvinex.OSMPSubTitle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AlphaAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvinex.OSMPSubTitle.DataObject.ImageStore;
import com.telvinex.OSMPSubTitle.DataObject.JSSubTitleObject;
import com.telvinex.OSMPSubTitle.DataObject.VOSubtitleDisplayInfo;
import com.telvinex.OSMPSubTitle.DataObject.VOSubtitleImageInfo;
import com.telvinex.OSMPSubTitle.DataObject.VOSubtitleInfo;
import com.telvinex.OSMPSubTitle.DataObject.VOSubtitleInfoEntry;
import com.telvinex.OSMPSubTitle.DataObject.VOSubtitleTextInfoEntry;
import com.telvinex.OSMPSubTitle.DataObject.VOSubtitleTextRowInfo;
import com.telvinex.OSMPUtils.voLog;
import com.telvinex.OSMPUtils.voOSPreviewSubtitleInfo;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The renderer is not a View itself; it owns the overlay views it adds under the surface's parent
 * and is driven from outside through setSurfaceView, render, previewSubtitle and
 * checkLayoutChanged.
 */
public class VOSubtitleRender {
	
	private static final String TAG = "VOSubtitleRender";

	/**
	 * Font sizes arrive offset into bands that getFontSize decodes: above 30000 a percentage of
	 * the default text size, above 20000 a percentage of one twelfth of the area height, above
	 * 10000 a pixel count, and between 1000 and 10000 a percentage of the row height scaled by
	 * 0.9.
	 */
	private static  final int SCALE_FOR_FONT_EM_SIZE = 30000;
	private static  final int SCALE_FOR_FONT_PIXEL_SIZE = 10000;
	private static  final int SCALE_FOR_FONT_C_SIZE = 20000;
	private static  final int SCALE_FOR_FONT_SIZE = 1000;
	
	/**
	 * Subtitle the text view draws; createImageView replaces it when a new one is shown, and
	 * doRenderSubtitle and createAndShowChildViews read it.
	 */
	private VOSubtitleInfo mSubtitleInfo = null;
	/**
	 * Pending subtitle for the handler; handleRawData clears it before adding, so it never holds
	 * more than one entry.
	 */
	private ArrayList<VOSubtitleInfo> mSubtitleInfoArray = new ArrayList<VOSubtitleInfo>();

	private Context mContext = null;

	/**
	 * Parent of the surface view, into which the overlay is added; setSurfaceView and
	 * checkLayoutChanged keep it in step with the surface's current parent.
	 */
	private ViewGroup rlMain = null;
	/**
	 * Overlay layout filling rlMain. Null means no overlay exists and the next show builds one;
	 * image rows inside it carry it as their tag so removeImageViews can tell them apart from
	 * textViewOfRows.
	 */
	private RelativeLayout llWindow1 = null;

	/**
	 * Pixel size of the area that percentages refer to. checkxyRate sets it from the surface size,
	 * and doRenderSubtitle overwrites it with the subtitle rect, or the surface in preview, before
	 * each draw.
	 */
	private int height = 0;//base
	private int width = 0;
	/**
	 * Width over height of that area, recomputed by doRenderSubtitle only when height is positive.
	 */
	private float xyRate = 1.33f;

	/**
	 * When false, the text view's draw returns before painting anything.
	 */
	private boolean mShow = true;

	/**
	 * Reference size for em-encoded font sizes, filled on first use by getFontSize with a floor of
	 * 24 px.
	 */
	private float fontSizeDefault = 0;

	/**
	 * Text view that paints all rows; it lives inside llWindow1 and is dropped together with it.
	 */
	private TextOutLinesView textViewOfRows = null;
	/**
	 * Surface size seen at the last checkxyRate call, used to detect a change.
	 */
	private int heightOld = 0;
	private int widthOld = 0;
	private View vwSurface = null;
	/**
	 * Preview mode: doClearSubtitle leaves the overlay in place, setSurfaceView ignores a null
	 * view, and drawing uses the surface size with no alignment shifts.
	 */
	private boolean mIsPreview = false;
	/**
	 * Held while the overlay is created or torn down and while the pending list changes, since
	 * callers and the handler may run on different threads.
	 */
	private final ReentrantLock mLock = new ReentrantLock();
	/**
	 * Copied from each rendered subtitle's isForID3 flag. When true, createImageView decodes
	 * pictures into scaled ImageViews and drawPicture draws none; when false, pictures are left to
	 * drawPicture.
	 */
	private boolean metadata_Arrive = false;

	/**
	 * Message code that only clears; every other code MessageHandler receives is taken as a show
	 * request whose obj is a VOSubtitleInfo.
	 */
	private final int WM_CLEAR_WIDGET 	  			= 1001;

	/**
	 * Runs overlay changes on the looper chosen in the constructor, so clearing and building views
	 * happen in posting order.
	 */
	class MessageHandler extends Handler
	{
		public MessageHandler(Looper looper)
		{
			super(looper);
		}
		
		public void handleMessage(Message msg)
		{
			if (msg.what == WM_CLEAR_WIDGET)
			{
				doClearSubtitle();					
			}
			else
			{
				// Clearing first drops the old llWindow1 and text view, so createImageView builds
				// a fresh overlay for the subtitle in msg.obj.
				doClearSubtitle();
				createImageView((VOSubtitleInfo)msg.obj);
			}
		}
	}

	/**
	 * Removes the overlay with all its children and drops the text view, so the next show rebuilds
	 * both. It returns early in preview mode, which is why previewSubtitle sets mIsPreview false
	 * before calling it.
	 */
	private void doClearSubtitle()
	{
		voLog.d(TAG, "+doClearSubtitle");
		mLock.lock();
		try
		{
			if (mIsPreview) {
				return;
			}
			if (llWindow1 != null)
			{
				llWindow1.removeAllViews();
				// Detach from the layout that holds it, which rlMain no longer is after the
				// surface moved.
				if (llWindow1.getParent() instanceof ViewGroup)
				{
					((ViewGroup) llWindow1.getParent()).removeView(llWindow1);
				}
				// With both null, createImageView and createAndShowChildViews create new views on
				// the next subtitle.
				llWindow1 = null;
				textViewOfRows = null;
				voLog.i(TAG , " rlMain.removeView(llWindow1)");
			}				
		}	
		finally
		{
			mLock.unlock();
		}
	}
	
	private MessageHandler m_handlerEvent = null;	// Handler for send message.
	
	public VOSubtitleRender() 
	{
		voLog.i(TAG , " voSubTitleManager Construct");

		// Binds to the constructing thread's looper, or the main looper when that thread has none;
		// messages from clearSubtitle and handleRawData run there.
		if (null == m_handlerEvent)
		{
			m_handlerEvent = new MessageHandler(null==Looper.myLooper()?Looper.getMainLooper():Looper.myLooper());
		}
	}
	private void setSubtitleObjectNull()
	{
		this.mSubtitleInfo = null;
		invalidateView();
	}

    /**
     * Maps the font style number from the subtitle data to a Typeface. Several numbers share a
     * family, and any number outside 0 to 20 is logged and gets the default typeface.
     */
    private static Typeface fromID(int id) {
        switch(id) {
            case 0:  return Typeface.DEFAULT;
            case 1:  return Typeface.create("courier", Typeface.NORMAL);
            case 2:  return Typeface.SERIF;
            case 3:  return Typeface.create("helvetica", Typeface.NORMAL);
            case 4:  return Typeface.create("arial", Typeface.NORMAL);
            case 5:  return Typeface.create("casual", Typeface.NORMAL);
            case 6:  return Typeface.create("cursive", Typeface.NORMAL);
            case 7:  return Typeface.create("sans-serif-smallcaps", Typeface.NORMAL);
            case 8:  return Typeface.MONOSPACE;
            case 9:  return Typeface.SANS_SERIF;
            case 10: return Typeface.SERIF;
            case 11: return Typeface.SANS_SERIF;
            case 12: return Typeface.SERIF;
            case 13: return Typeface.create("times new roman", Typeface.NORMAL);
            case 14: return Typeface.create("courier", Typeface.NORMAL);
            case 15: return Typeface.create("helvetica", Typeface.NORMAL);
            case 16: return Typeface.create("arial", Typeface.NORMAL);
            case 17: return Typeface.create("casual", Typeface.NORMAL);
            case 18: return Typeface.create("cursive", Typeface.NORMAL);
            case 19: return Typeface.SANS_SERIF;
            case 20: return Typeface.MONOSPACE;
            default: 
            	voLog.i(TAG, " Font Style is " + id + ", ui set to default.");
            	return Typeface.DEFAULT;
        }
    }

	/**
	 * Shows one subtitle string at once on the given view, without waiting for a show message. obj
	 * is either a voOSPreviewSubtitleInfo wrapping the view or the View itself; the parsed result
	 * becomes the only subtitle and preview mode is switched on. Always returns 0.
	 */
	public int previewSubtitle(String subtitleString, Object obj)
	{
		voLog.i(TAG , " var previewSubtitle = " + subtitleString);
		
		mIsPreview = false;
		doClearSubtitle();

		View view = null;
		if (obj instanceof voOSPreviewSubtitleInfo) {
			view = ((voOSPreviewSubtitleInfo)obj).getView();
		} else {
			view = (View)obj;
		}
		// setSurfaceView posts a clear message; if it runs after mIsPreview becomes true below,
		// doClearSubtitle returns at once and the preview overlay built here stays.
		setSurfaceView(view);
		VOSubtitleInfo subtInfo = mSubtitleJsonParser.parseObj2SubtitleInfo(subtitleString);
		mSubtitleInfoArray.clear();
		mSubtitleInfoArray.add(subtInfo);
		mSubtitleInfo = subtInfo;
		// Setting preview after parsing makes later drawing use the surface size and skip
		// alignment shifts in getRowRect and computeBoundBox.
		mIsPreview = true;
		
	    //when textViewOfRows is  null ,then createAndShowChildViews need to be called
		setXYRate(1);
		
		createAndShowChildViews();
		mShow = true;
		// enableDraw(true) also makes the text view visible; it and mShow both gate drawing.
		if (textViewOfRows != null)
		{

			textViewOfRows.enableDraw(true);
		}
		if (llWindow1 != null)
		{
			if (llWindow1.getVisibility() != View.VISIBLE)
				llWindow1.setVisibility(View.VISIBLE);
		}
		else
		{
			createAndShowChildViews();
		}
		invalidateView();
		voLog.i(TAG , " previewSubtitle");
		
		return 0;
	}

	/**
	 * Only posts the clear, so the views are removed on the handler's looper after any messages
	 * already queued.
	 */
	private void clearSubtitle(String tag)
	{
	  	m_handlerEvent.sendEmptyMessage(WM_CLEAR_WIDGET);		
	}
	
	/**
	 * Posts a clear before switching parents, so the old overlay is detached from whichever layout
	 * holds it and the next show adds a new one under rl. With a null rl, createAndShowChildViews
	 * has nowhere to attach and no overlay appears.
	 */
	public void setMainLayout(ViewGroup rl)
	{

		voLog.i(TAG , " setMainLayout ,shoud call");
		clearSubtitle("setMainLayout");
		rlMain = rl;
	}

	/**
	 * Records the video view and adopts its parent as main layout. A parent that is not a
	 * ViewGroup sets the main layout to null, while a view with no parent leaves rlMain unchanged.
	 * The view's context is used only if setActivity has not supplied one.
	 */
	public void setSurfaceView(View vw)
	{
		voLog.i(TAG , " enter setSurfaceView ");
		// In preview mode a null view is ignored, keeping the preview target.
		if (mIsPreview && vw == null) {
			return;
		}

		vwSurface = vw;
		clearSubtitle("setSurfaceView");
		if (vwSurface != null)
		{
			Object parentObj = vwSurface.getParent();
			if(parentObj != null)
			{
				if(parentObj instanceof ViewGroup)
				{
					ViewGroup rl = (ViewGroup)vwSurface.getParent();
					if (rl != null)
					{
						voLog.i(TAG , " enter setSurfaceView setMainLayout ");		
						setMainLayout(rl);
					}
				}
				else
					setMainLayout(null);
			}
			if (mContext == null)
			{
				mContext = vwSurface.getContext();
			}
		}
	 }

	/**
	 * Context for creating the overlay views; once set, setSurfaceView keeps it instead of taking
	 * the surface's context.
	 */
	public void setActivity(Context ac)
	{
		voLog.i(TAG , " setActivity ");
		mContext = ac;
	}
	/**
	 * Only requests a redraw; doRenderSubtitle works out xyRate itself from the sizes it reads at
	 * draw time.
	 */
	public void setXYRate(float rate)
	{
		voLog.i(TAG , " setXYRate+ ");
		invalidateView();
		voLog.i(TAG , " setXYRate- ");
	}

	/**
	 * Parser shared by render and previewSubtitle; deposit and withdraw key its image store by the
	 * id's decimal string.
	 */
	private VOSubTitleJsonParser mSubtitleJsonParser = new VOSubTitleJsonParser();
	
	/**
	 * Wraps the picture bytes with their size, type and length and stores them under id. Always
	 * returns 0.
	 */
	public int deposit(int id, int picType, int width, int height, int size, byte[] imageData)
	{
		voLog.d(TAG, "Received deposit id=" + id + ", picType:" + picType + ", w:" + width 
					+ ", " + "h:" + height + ", size:" + size);
		ImageStore imgStore = new ImageStore(id, width, height, size, picType, imageData);
		mSubtitleJsonParser.mImageStores.put(String.valueOf(id), imgStore);
		return 0;
	}
	
	/**
	 * Drops the picture stored under id. Always returns 0.
	 */
	public int withdraw(int id)
	{
		voLog.d(TAG, "Received withdraw id=" + id);
		mSubtitleJsonParser.mImageStores.remove(String.valueOf(id));
		return 0;
	}
	
	private boolean DBG = false;
	// Parses the JSON subtitle string and schedules it for display
	public int render(String sub)
	{

		// Nothing is parsed or queued until setSurfaceView has supplied a surface, so subtitles
		// arriving earlier are dropped rather than held.
		if (vwSurface == null)
		{
			return 0;
		}
		if (DBG)
		{
			Log.i(TAG , "var inputObject = " + sub);
		}
		else
		{
			voLog.i(TAG , "var inputObject = " + sub);
		}
		VOSubtitleInfo subtitleInfo = mSubtitleJsonParser.parseObj2SubtitleInfo(sub);
		if (subtitleInfo != null)
		{
			// Each subtitle switches image handling: ID3 ones become scaled ImageViews in
			// createImageView, the others are drawn by drawPicture.
			metadata_Arrive = subtitleInfo.isForID3;
			voLog.i(TAG, "isForID3: " + metadata_Arrive);
			// An entry list with no entries clears the screen; a null parse result leaves the
			// current subtitle showing.
			if (subtitleInfo.subtitleEntryList.size() < 1) {
				voLog.i(TAG, "Received emptySubtitle");
            	clearSubtitle("render");// means received empty SubtitleInformation
			} else {
				this.handleRawData(subtitleInfo);
			}
		}
		return 0;
	}

	/**
	 * Makes subtitleInfo the only pending subtitle and posts it with code 1 after 10 ms; the
	 * handler then clears the old overlay and shows it. Returns false only for null input.
	 */
	public boolean handleRawData(VOSubtitleInfo subtitleInfo)
	{
		mLock.lock();
		try
		{
			if (subtitleInfo == null)
			{
				return false;
			}
			if(subtitleInfo == null)
			{
				mSubtitleInfoArray.clear();
				Message msg = m_handlerEvent.obtainMessage(1, 0, 0 , mSubtitleInfoArray.get(0));
				m_handlerEvent.sendMessageDelayed(msg, 10);
				return false;
			}
			else
			{
				// After clear and add the list has exactly one element, so each call posts one
				// message carrying its own subtitle, and several quick calls are shown in turn.
				mSubtitleInfoArray.clear();
				mSubtitleInfoArray.add(subtitleInfo);
				if(mSubtitleInfoArray.size()==1)
				{
					Message msg = m_handlerEvent.obtainMessage(1, 0, 0 , mSubtitleInfoArray.get(0));
					m_handlerEvent.sendMessageDelayed(msg, 10);
				}
				return true;
			}
		}
		finally
		{
			mLock.unlock();
		}
	}
	/**
	 * Reverses character order for print directions 1 and 3; StringBuilder.reverse keeps surrogate
	 * pairs together.
	 */
	private String reverseString(CharSequence csText) {
		return new StringBuilder(csText).reverse().toString();
	}

	private void invalidateView()
	{
		if (textViewOfRows != null)
			textViewOfRows.invalidate();
	}

	/**
	 * Does nothing until a main layout is known. If the surface has moved to another parent it
	 * re-adopts that parent, which posts a clear; if the surface size changed it updates width and
	 * height and redraws.
	 */
	public void checkLayoutChanged() {

		if (rlMain == null) {
			return;
		}
		if (vwSurface != null) {
			ViewParent p = vwSurface.getParent();
			ViewGroup rl = null;
			if (p != null && p instanceof ViewGroup) {
				rl = (ViewGroup) p;
			}
			if (rl != rlMain) {
				setMainLayout(rl);
			}
		}
		if(checkxyRate()){
			voLog.i(TAG , " checkxyRate ");
			setXYRate(xyRate);
		}
	}

	/**
	 * Resizes the text view to its overlay when they differ, then reports whether the surface size
	 * changed since the last call, storing the new size in width, height and the old-size fields.
	 * A surface going from 1280x720 to 1920x1080 returns true once and false on the next call.
	 */
	private boolean checkxyRate()
	{
		if(textViewOfRows!=null && llWindow1!=null)
		{
			if(textViewOfRows.getWidth()!= llWindow1.getWidth() || textViewOfRows.getHeight()!=llWindow1.getHeight())
			{
				try {

					// layout() sets the text view's bounds at once instead of waiting for a layout
					// pass.
					textViewOfRows.layout(0, 0,llWindow1.getWidth(), llWindow1.getHeight());
				} catch (Exception e) {

				}
				voLog.i(TAG, " textViewOfRows.getWidth()=" + textViewOfRows.getWidth() + 
						",textViewOfRows.getHeight()=" + textViewOfRows.getHeight());
			}
		}
		if(vwSurface!= null)
		{
			// Should use width and height of vwSurface	instead of rlMain	
			int width_new = vwSurface.getWidth();
			int height_new =vwSurface.getHeight();
			
			if(widthOld != width_new || heightOld != height_new){
				voLog.i(TAG, " width_new=" + width_new + ",width_old=" + width +
						";height_new=" + height_new + ",height_old=" + height);
				
				width = width_new;
				height = height_new;
			
				heightOld = height_new;
				widthOld = width_new;
				
				return true;
			}

		}
		return false;
	}

	/**
	 * Shows a subtitle's pictures as views: builds the overlay if missing, then for each entry
	 * with pictures removes the previous image rows and adds one LinearLayoutShowBorder per
	 * picture that has data, tagged with llWindow1. A null argument reuses mSubtitleInfo. Text is
	 * not touched here; textViewOfRows draws it and is brought in front of new images.
	 */
	private void createImageView(VOSubtitleInfo subtitleInfo)
	{

		VOSubtitleInfo subInfo = mSubtitleInfo;

		
		if(subtitleInfo !=null)
		{
			// A non-null argument becomes the current subtitle, so the text view's next draw uses
			// it as well.
			mSubtitleInfo = subInfo = subtitleInfo;
		}
		if(llWindow1==null )
		{
			// createAndShowChildViews calls back here with null after building the overlay;
			// llWindow1 is set by then, so that inner call does not create it again.
			createAndShowChildViews();

		}
		if (vwSurface == null) {
			voLog.e(TAG, "createImageView: reference vwSurface does not initialize.");
			return;
		}
		// Without a main layout (the surface was detached) there is no window to show images in.
		if (llWindow1 == null) {
			return;
		}
		// Centering offset of the subtitle area inside the root view, used to complete rects whose
		// right or bottom is 0. A 1920 px wide root with width 1280 gives xBegin 320.
		int width1 = vwSurface.getRootView().getWidth();
		int height1 = vwSurface.getRootView().getHeight();
		int xBegin = (width1 - width)/2;
		int yBegin = (height1 - height)/2;
		for(int i=0;i<subInfo.subtitleEntryList.size();i++)
		{
			VOSubtitleInfoEntry info =subInfo.subtitleEntryList.get(i);
			VOSubtitleDisplayInfo dispInfo = info.subtitleDispInfo;
			if(dispInfo.imageInfo!=null)
			{
			 if(dispInfo.imageInfo.size()>0 )
			 {
				 removeImageViews();
			 }
				boolean imageCreated = false;
				for(int  j=0;j<dispInfo.imageInfo.size();j++)
				{
					VOSubtitleImageInfo imgInfo =dispInfo.imageInfo.get(j);
					if(imgInfo.imageData ==null || imgInfo.imageData.getPicData() ==null)
						continue;
					LinearLayoutShowBorder llRow = new LinearLayoutShowBorder(mContext);
					llRow.setTag( llWindow1);
					imageCreated = true;
					
					int nLeft = -1 ,nRight = -1 ,nTop = -1 ,nBottom = -1;
					if (imgInfo.imageInfoDescriptor != null)
					{
						// Rect values are percentages of width and height; with width 1280 a left
						// of 25 becomes 320. A right or bottom of exactly 0 stands for the far
						// edge, taken as the surface size plus the centering offset.
						nLeft = toRealX(imgInfo.imageInfoDescriptor.imageRectInfo.rect.left);
						nRight = toRealX(imgInfo.imageInfoDescriptor.imageRectInfo.rect.right);
						if (imgInfo.imageInfoDescriptor.imageRectInfo.rect.right == 0)
						{
							nRight = vwSurface.getWidth() + xBegin;
						}
						nTop = toRealY(imgInfo.imageInfoDescriptor.imageRectInfo.rect.top);
						nBottom = toRealY(imgInfo.imageInfoDescriptor.imageRectInfo.rect.bottom);
						if (imgInfo.imageInfoDescriptor.imageRectInfo.rect.bottom == 0)
						{
							nBottom = vwSurface.getHeight() + yBegin;
						}
					
						voLog.i(TAG, "Rect left is " + imgInfo.imageInfoDescriptor.imageRectInfo.rect.left + ", " +
								"top is " + imgInfo.imageInfoDescriptor.imageRectInfo.rect.top + ", " +
										"right is " + imgInfo.imageInfoDescriptor.imageRectInfo.rect.right + ", " +
										"bottom is " + imgInfo.imageInfoDescriptor.imageRectInfo.rect.bottom + ". \nReal rect left is " +
								nLeft + ", top is " + nTop + ", right is " + nRight + ", bottom is" + nBottom);
					}
					// With a known left or right the row gets that size and position; otherwise it
					// fills the overlay and centers its content.
					if(nLeft > 0 || nRight > 0){
						RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(nRight-nLeft, nBottom-nTop);
	
						rlp.leftMargin = nLeft;
						rlp.topMargin = nTop ;
						llWindow1.addView(llRow, rlp);
						llRow.setVerticalGravity(Gravity.CENTER_VERTICAL);
						llRow.setHorizontalGravity(Gravity.CENTER_HORIZONTAL);
					}
					else{
						RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
						llRow.setVerticalGravity(Gravity.CENTER_VERTICAL);
						llRow.setHorizontalGravity(Gravity.CENTER_HORIZONTAL);
						llWindow1.addView(llRow ,rlp);
					}
					
					
					if (imgInfo.imageInfoDescriptor != null)
					{
						
						llRow.setBackgroundColor(imgInfo.imageInfoDescriptor.imageRectInfo.color);
						// Any positive edge type draws a 2 px border in the edge color.
						if(imgInfo.imageInfoDescriptor.imageRectInfo.edgeType>0)
						{
							llRow.setBorder(2, imgInfo.imageInfoDescriptor.imageRectInfo.edgeColor);
						}
					}
					
					Bitmap bm = null;	
					
					// Only ID3 subtitles produce a bitmap here; for the others bm stays null, the
					// row shows just its background and border, and drawPicture paints the
					// picture.
					if(metadata_Arrive)
					{						
						Matrix mt = new Matrix(); 
						BitmapFactory.Options options = new BitmapFactory.Options();
						int metaH = rlMain.getHeight();
						int metaW = rlMain.getWidth();
						Bitmap resizeBmp = BitmapFactory.decodeByteArray(imgInfo.imageData.picData,
								0,imgInfo.imageData.picData.length, options);
						if(resizeBmp!=null)
						{
							float scale;
							// Fits the picture in the main layout keeping its aspect ratio; the
							// cross products decide which side limits. For a 400x300 picture in
							// 1920x1080, 1080*400=432000 is not above 1920*300=576000, so scale is
							// 1080/300=3.6 and the bitmap becomes 1440x1080.
							if (metaH*resizeBmp.getWidth() > metaW*resizeBmp.getHeight())
							{
								scale = (float)metaW/resizeBmp.getWidth();
							}
							else
							{
								scale = (float)metaH/resizeBmp.getHeight();
							}
							mt.postScale(scale, scale);
							bm = Bitmap.createBitmap(resizeBmp, 0, 0,          
					                 resizeBmp.getWidth(),  resizeBmp.getHeight(), mt, true);
							voLog.i(TAG, "1" + "subtitle decodeByteArray " + llWindow1.getWidth() + "," + llWindow1.getHeight());
							if(llWindow1!=null && height!=0)
							{
								setXYRate((float)metaW/metaH);
							}				
							voLog.i(TAG, "2" + "subtitle decodeByteArray " + llWindow1.getWidth() + "," 
									+ llWindow1.getHeight() + "," + metaW + "," + metaH);
							voLog.i(TAG, "3" + "subtitle decodeByteArray " + resizeBmp.getWidth() + "," + resizeBmp.getHeight() + "," + bm.getWidth() + "," + bm.getHeight());
						}
						else
						{
							voLog.e(TAG, " subtitle decodeByteArray return null");
						}
					}
					if(bm !=null)
					{
						ImageView iv = new ImageView(mContext);
						iv.setImageBitmap(bm);							
						iv.setScaleType(ImageView.ScaleType.CENTER);
						llRow.addView(iv);
						llRow.setBackgroundColor(metadata_Arrive?Color.BLACK :Color.TRANSPARENT);
						llRow.setGravity(Gravity.CENTER);
						if(nLeft >0 || nRight> 0){
							// addView gave iv default LayoutParams, so they are non-null here; the
							// image view then takes the rect's exact size.
							ViewGroup.LayoutParams para = iv.getLayoutParams();
							para.width = nRight-nLeft;
							para.height = nBottom-nTop;
							iv.setLayoutParams(para);
						}
					}
					
				}
				// Keeps text drawn by textViewOfRows above the image rows just added.
				if (imageCreated && textViewOfRows != null) {
					textViewOfRows.bringToFront();
				}
			}
				
		}
				
	}//createImageView


	/**
	 * Creates the overlay once per clear: a full-size RelativeLayout in rlMain holding a full-size
	 * textViewOfRows, then starts entry animations for each text row, redraws, and adds image rows
	 * through createImageView. It returns without change when context, subtitle or main layout is
	 * missing, leaving llWindow1 null so a later call tries again.
	 */
	private void createAndShowChildViews()
	{
		if (mContext == null || mSubtitleInfo == null) {
			voLog.i(TAG, "mContext ==null or mSubtitleInfo == null");
			return;
		}

		if (rlMain == null) {
		return;
		}		
		voLog.i(TAG, "+++ createAndShowChildViews +++");
		mLock.lock();
		try
		{
			if (llWindow1 == null)
			{
				llWindow1 = new RelativeLayout(mContext);
				ViewGroup.LayoutParams rlp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				rlMain.addView(llWindow1, rlp);
				textViewOfRows = new TextOutLinesView(mContext);
				rlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				llWindow1.addView(textViewOfRows, rlp);
				voLog.i(TAG , " createAndShowChildViews llWindow1.addView(textViewOfRows,rlp)");
			}
			if(mSubtitleInfo==null || mSubtitleInfo.subtitleEntryList==null)
				return;
			for(int i=0;i<mSubtitleInfo.subtitleEntryList.size();i++)
			{
				VOSubtitleInfoEntry info =mSubtitleInfo.subtitleEntryList.get(i);
				VOSubtitleDisplayInfo dispInfo = info.subtitleDispInfo;

				if(dispInfo.lineTextRowInfoList!=null)
				{

					for(int  j=0;j<dispInfo.lineTextRowInfoList.size();j++)
					{
						VOSubtitleTextRowInfo rowInfo =dispInfo.lineTextRowInfoList.get(j);
						// Animations run on the overlay as a whole, not on a view per row.
						startAnimation(rowInfo,llWindow1);
					}

				}
			}// next getSubtitleEntryCount
			
			invalidateView();
			createImageView(null);

			
		}		
		finally
		{
			mLock.unlock();
		}
		voLog.i(TAG, "--- createAndShowChildViews ---");
	}    
	/**
	 * Removes every child tagged with llWindow1, which marks image rows; textViewOfRows carries no
	 * such tag and stays. The loop ends once findViewWithTag finds none.
	 */
	private void removeImageViews()
	{
		if (llWindow1 == null) {
			return;
		}
		
		invalidateView();		
		for(;;)
		{
			View vw = llWindow1.findViewWithTag(llWindow1) ;
			if	(vw==null)
				return ;
			llWindow1.removeView(vw);
		}

	}
	/**
	 * LinearLayout that can draw a rectangle outline along its four edges on top of its normal
	 * drawing; a width of 0, the default, draws none.
	 */
	private class LinearLayoutShowBorder extends LinearLayout {

		int m_nWidth=0 ;
		Paint paintBorder = new Paint();

		public LinearLayoutShowBorder(Context context) {
			super(context);
		}
		public LinearLayoutShowBorder(Context context , AttributeSet attrs) {
			super(context, attrs);
		}
		public void setBorder(int nWidth ,int nColor )
		{
			m_nWidth = nWidth;
			paintBorder.setStrokeWidth(nWidth);
			paintBorder.setColor(nColor);
		}
		protected void onDraw(Canvas canvas)
		{
			super.onDraw(canvas);
			if(m_nWidth==0)
				return ;
			canvas.drawLine(0, 0, getWidth(), 0, paintBorder);
			canvas.drawLine(0, 0, 0, getHeight(), paintBorder);
			canvas.drawLine(getWidth(), 0, getWidth(), getHeight(), paintBorder);
			canvas.drawLine(0, getHeight(), getWidth(), getHeight(), paintBorder);
			
		}
		 
	}
	/**
	 * Effect type 1 fades the overlay from 0.1 to full opacity and type 2 slides it in, both
	 * lasting effectSpeed times 1000 ms, so 2 gives 2000 ms; types of 0 or less, and any others,
	 * start nothing.
	 */
	private void startAnimation(VOSubtitleTextRowInfo rowInfo,RelativeLayout llRow)
	{
		if(rowInfo.textRowDes.dataBox.rectDisplayEffect.effectType<=0)
			return ;
		if(rowInfo.textRowDes.dataBox.rectDisplayEffect.effectType == 1)
		{

			AlphaAnimation  myAnimation_Alpha = new AlphaAnimation(0.1f, 1.0f);
			myAnimation_Alpha.setDuration(rowInfo.textRowDes.dataBox.rectDisplayEffect.effectSpeed*1000);
	
			llRow.startAnimation(myAnimation_Alpha);
		}//endif alpha
		
      //对移动动画的定义
		if(rowInfo.textRowDes.dataBox.rectDisplayEffect.effectType == 2)
		{
          float  toXDelta=0,fromXDelta=0,toYDelta=0,fromYDelta=0;
          // Directions 0 to 3 start one width to the left, one width to the right, one height
          // above or one height below; any other direction gives a slide of zero distance.
          if(rowInfo.textRowDes.dataBox.rectDisplayEffect.effectDirection==0)
          {
              fromXDelta = -width;
          }
          if(rowInfo.textRowDes.dataBox.rectDisplayEffect.effectDirection==1)
          {
              fromXDelta = width;
          }

          if(rowInfo.textRowDes.dataBox.rectDisplayEffect.effectDirection==2)
          {
              fromYDelta = -height;
          }
          if	(rowInfo.textRowDes.dataBox.rectDisplayEffect.effectDirection==3)
          {
              fromYDelta = height;
          }				  
          TranslateAnimation    myAnimation_wipe = 
          		new TranslateAnimation (fromXDelta,toXDelta,fromYDelta,toYDelta);
			 myAnimation_wipe.setDuration(rowInfo.textRowDes.dataBox.rectDisplayEffect.effectSpeed * 1000) ;
	
			llRow.startAnimation(myAnimation_wipe);
		}//endif wipe  
	}

	/**
	 * Percent to pixels with integer division that truncates: width 1280 and 25 gives 320, and 33
	 * gives 42240/100 = 422.
	 */
	private int toRealX(int percentageX)
	{
		return (width * percentageX) / 100;
	}
	/**
	 * Same for the vertical axis: height 720 and 80 gives 576.
	 */
	private int toRealY(int percentageY)
	{
		return (height * percentageY) / 100;
	}  
	/**
	 * TextView whose onDraw paints all rows and in-view pictures of mSubtitleInfo. xBegin and
	 * yBegin hold the subtitle area's origin and xBeginBoundBox and yBeginBoundBox an alignment
	 * shift; drawText, drawRect and drawPicture add both, so the layout code works in coordinates
	 * relative to the area.
	 */
	private class TextOutLinesView extends TextView
	{
	 	private boolean enableDraw = true;
	 	private int xBegin = 0;
	 	private int yBegin = 0;
	 	/**
	 	 * Hides the view with GONE as well as stopping drawing.
	 	 */
	 	public void enableDraw(boolean enableD)
	 	{        
	 		enableDraw = enableD;
	 		setVisibility(enableD?VISIBLE : GONE);
	 	}//endfunction enableDraw
		public TextOutLinesView(Context context, AttributeSet attrs) {
			super(context, attrs);
		 }		 

		public TextOutLinesView(Context context) {
			super(context);
		 }
		
		// Font sizes above SCALE_FOR_FONT_SIZE are encoded values, see SCALE_FOR_FONT_*
		private float getFontSize(VOSubtitleTextInfoEntry segmentTextInfo,int availableHeight)
		{
			// Returns a fraction of availableHeight that callers multiply by it, not pixels.
			// Values below 1 are already fractions and values from 1 to 1000 come back unchanged.
			// 1050 gives 50*0.9/100 = 0.45; 10024 with availableHeight 48 gives 24/48 = 0.5.
			float rate2 = segmentTextInfo.stringInfo.fontInfo.fontSize;

			if(segmentTextInfo.stringInfo.fontInfo.fontSize < 1f) {
			voLog.i(TAG, "getFontSize is " + segmentTextInfo.stringInfo.fontInfo.fontSize);
				return rate2;
			}
			else
			{
				int nFont = (int) segmentTextInfo.stringInfo.fontInfo.fontSize;            
				if(nFont> SCALE_FOR_FONT_SIZE && nFont<SCALE_FOR_FONT_PIXEL_SIZE)
				{
					  nFont -= SCALE_FOR_FONT_SIZE;
	                  rate2= ((nFont*0.90f)/100f);
				}
	
				if(nFont > SCALE_FOR_FONT_PIXEL_SIZE) 
				{
					// fontSizeDefault is read once from the text view, or from a new Paint before
					// the view exists, and raised to 24 px if smaller.
					if(fontSizeDefault<1.0f)
					{
						if(textViewOfRows!=null)
							fontSizeDefault = textViewOfRows.getTextSize();
						else
						{
							Paint sPaint = new Paint();
							fontSizeDefault =  sPaint.getTextSize(); 
						}
						if(fontSizeDefault<24.0f)
							fontSizeDefault = 24;
					}				
	
					
	                // With fontSizeDefault 24, 30150 is 1.5 em = 36 px and over a 48 px row gives
	                // 0.75; 20100 with height 720 is 100% of 720/12 = 60 px, giving 1.25. When
	                // availableHeight is 0 or less, each of these bands returns 0.9.
	                if(nFont > SCALE_FOR_FONT_EM_SIZE)
	                {
						nFont -= SCALE_FOR_FONT_EM_SIZE;
						float f1 = nFont/100.0f;
						nFont =(int) (fontSizeDefault*f1);               
	                    rate2= 0.9f;
	                    if(availableHeight>0)
	                        rate2 = (nFont/(float)availableHeight) ;
	                }
	                else
	                if(nFont > SCALE_FOR_FONT_C_SIZE)
	                {
	                   	nFont -= SCALE_FOR_FONT_C_SIZE;
						float f1 = nFont/100.0f;
					    rate2= 0.9f;
						nFont =(int) ((height/12)*f1);   
						if(availableHeight>0)
							rate2 = (nFont/(float)availableHeight) ;                 

	                }
	                else      
	                {
						nFont -= SCALE_FOR_FONT_PIXEL_SIZE;                 	
	                   	rate2= 0.9f;
	                    if(availableHeight>0)
	                        rate2 = (nFont/(float)availableHeight) ;
	                }
	                
				}
	
			}
			
			return rate2;
		}	
		/**
		 * Applies font, size and edge style of the segment to the paints.
		 *
		 * @return the font size in pixels
		 */
		private  int  setTextViewByTextInfo( VOSubtitleTextRowInfo lineRowInfo,VOSubtitleTextInfoEntry segmentTextInfo ,
				Paint edgePaint , Paint strokePaint)
		{

				// Fill color comes from the segment's font; strokePaint keeps its own color unless
				// a raised or depressed edge sets it below.
				int color = segmentTextInfo.stringInfo.fontInfo.fontColor;
				
				edgePaint.setColor(color);

				
				int tpFont	= Typeface.NORMAL;
				if(segmentTextInfo.stringInfo.charEffect.isItalic)
					tpFont |= Typeface.ITALIC;
				if(segmentTextInfo.stringInfo.charEffect.isBold)
					tpFont |=  Typeface.BOLD;

				Typeface fontTf = Typeface.create(fromID(segmentTextInfo.stringInfo.fontInfo.fontStyle),tpFont);
					
				// Fake bold is set exactly when the bold bit is on, and italic is simulated on
				// both paints by a -0.5 horizontal skew in addition to the italic typeface
				// request.
				edgePaint.setFakeBoldText(tpFont == Typeface.BOLD|| tpFont == (Typeface.BOLD|Typeface.ITALIC));
	 			if((tpFont & Typeface.ITALIC)!=0) // fake italic by skewing the text
				     edgePaint.setTextSkewX(-0.5f);                
				edgePaint.setTypeface(fontTf);
				if(strokePaint!=null)
				{
					strokePaint.setTypeface(fontTf);
					strokePaint.setFakeBoldText((tpFont & Typeface.BOLD)!= 0);
					if(	(tpFont & Typeface.ITALIC)!= 0) 
						strokePaint.setTextSkewX(-0.5f);   
				}
				// Print directions above 1 are vertical, so size scales with the row's width
				// instead of its height. A size string containing px is used as pixels directly;
				// otherwise getFontSize gives a fraction, e.g. a row from 80% to 90% of a 720 px
				// height is 72 px and 0.45 of it is 32.4.
				boolean bVertical = lineRowInfo.textRowDes.printDirection > 1;
				float fontsize2 = 1;
				Rect rt = getRowRect(lineRowInfo.textRowDes.dataBox.rect,false ,lineRowInfo.textRowDes.horizontalAlignment
						,lineRowInfo.textRowDes.verticalAlignment);
				if(bVertical)
				{
	                int nLeft = toRealX(rt.left);
	                int nRight = toRealX(rt.right);
					
				   if(segmentTextInfo.stringInfo.fontInfo.fontSizeStr.toLowerCase().indexOf("px")!=-1)
						fontsize2 = segmentTextInfo.stringInfo.fontInfo.fontSize;
					else		
					{
						float rate2 = getFontSize(segmentTextInfo, nRight-nLeft);
						fontsize2 = (nRight-nLeft)*rate2;		
					}	
					voLog.i(TAG , "setTextSize: " + fontsize2);
					edgePaint.setTextSize(fontsize2);
					if(strokePaint!=null)
				    {
						strokePaint.setTextSize(fontsize2);
				    }

				}
				else
				{
					// if not vertical is may be horizontal
	                int nTop = toRealY(rt.top);
	                int nBottom = toRealY(rt.bottom);
					   if(segmentTextInfo.stringInfo.fontInfo.fontSizeStr.toLowerCase().indexOf("px")!=-1)
						   fontsize2 = segmentTextInfo.stringInfo.fontInfo.fontSize;
						else		
						{
							float rate2 = getFontSize(segmentTextInfo, nBottom-nTop);
							fontsize2 = (nBottom-nTop)*rate2;		
						}				
					voLog.i(TAG , "setTextSize: " + fontsize2);
					edgePaint.setTextSize(fontsize2);               
					if(strokePaint!=null)
				    {
						strokePaint.setTextSize(fontsize2);
				    }
				}	
				// Truncated to whole pixels for the edge sizes below and for the caller.
				int nFntSize = (int)fontsize2;

				if(segmentTextInfo.stringInfo.charEffect.hasUnderline)
					edgePaint.setUnderlineText(true);
				else
					edgePaint.setUnderlineText(false);
				int edgeType = segmentTextInfo.stringInfo.charEffect.edgeType;
				if(edgeType!=VOSubTitleJsonParser.EDGE_TYPE_NONE)
				{       

					int edgeColor =  segmentTextInfo.stringInfo.charEffect.edgeColor;
					
					// Shadow blur radius is 1.8 or a ninth of the font size, whichever is larger;
					// a 36 px font gives 4.
					float radius = 1 + 0.8f;
	                if((nFntSize/9f)>radius)
	                    radius = nFntSize /9f;
					// A uniform edge is an outline. The stroke width set here only takes effect when
					// drawSegmentTextInfo switches the paint to STROKE.
					if(edgeType==VOSubTitleJsonParser.EDGE_TYPE_UNIFORM)	
					{
						edgePaint.setStrokeJoin(Paint.Join.ROUND);  
						// Outline width is a ninth of the font size with a floor of 2: 36 px gives
						// 4, 12 px gives 2.
						int nWid = nFntSize/9;
						if(nWid<2)
							nWid = 2;
						edgePaint.setStrokeWidth(nWid);  
						
					}
					else
					{	
						// The stroke paint exists only for these two types, since
						// drawSegmentTextInfo creates it just then, and it takes the edge color.
						if(edgeType == VOSubTitleJsonParser.EDGE_TYPE_DEPRESSED || edgeType==VOSubTitleJsonParser.EDGE_TYPE_RAISED)
						{
							if(strokePaint!=null)
							{
								strokePaint.setColor(edgeColor);
								
							}
	
						}
	
	                    // A left drop shadow falls down-left and a right one down-right, 2 px each way.
	                    if(edgeType==VOSubTitleJsonParser.EDGE_TYPE_LEFT_DROP_SHADOW)
	                    {
							edgePaint.setShadowLayer(radius, -2, 2, edgeColor);
						}
	                    if(edgeType==VOSubTitleJsonParser.EDGE_TYPE_RIGHT_DROP_SHADOW)
	                    {
							
							edgePaint.setShadowLayer(radius, 2, 2, edgeColor);
	                    }
					}
				}
			return nFntSize;
		}//function setTextViewByTextInfo
		
		/**
		 * Places the decodable pictures of one block. With rtUpdated null it draws them; otherwise
		 * it only grows rtUpdated to cover where each would go, which is how the first pass
		 * measures a block. It returns at once for ID3 subtitles, whose pictures are image views,
		 * and while width or height is not positive.
		 */
		private void drawPicture(Canvas canvas,VOSubtitleDisplayInfo blockDisplayInfo ,Rect rtUpdated)
		{
			voLog.d(TAG,">> 1drawPicture");
			if (blockDisplayInfo.imageInfo == null)
			{
				return;
			}
			if(metadata_Arrive || width<=0||height<=0)
				return ;
			voLog.d(TAG,">> 2drawPicture: count " + blockDisplayInfo.imageInfo.size());
			Rect lastDrawingRect = new Rect();
			for (int j = 0; j < blockDisplayInfo.imageInfo.size(); j++) {
				Bitmap bitmap = null;
				VOSubtitleImageInfo imgInfo = blockDisplayInfo.imageInfo.get(j);
				if (imgInfo == null) {
					continue;
				}
				
				bitmap = imgInfo.getBitmap();
				if(bitmap == null)
				{
					continue;
				}
				voLog.d(TAG,">> drawPicture img_id: " + (imgInfo.imageInfoDescriptor == null ? null : imgInfo.imageInfoDescriptor.img_id) + ", j:" + j);
				Rect rDraw = null;
				int nLeft = -1 ,nRight = -1 ,nTop = -1, nBottom = -1;
				// Only a descriptor with a positive right edge positions the picture; getRowRect
				// with -1 alignments returns its rect unchanged, and toRealX and toRealY turn it
				// into pixels.
				if(imgInfo.imageInfoDescriptor != null && imgInfo.imageInfoDescriptor.imageRectInfo.rect.right>0){
					rDraw = imgInfo.imageInfoDescriptor.imageRectInfo.rect;
					Rect rt =  getRowRect(rDraw ,true ,-1,-1);
					if(imgInfo.imageInfoDescriptor.imageRectInfo.rect.right>=0)
					{
						if(rt.left>=0)
							nLeft = toRealX(rt.left);
						if(rt.right>=0)
							nRight = toRealX(rt.right);
						if(rt.top>=0)
							nTop = toRealY(rt.top);
						if(rt.bottom>=0)
							nBottom = toRealY(rt.bottom);
					}
				}					
				
	
				int nHeightBmp = imgInfo.getBitmap().getHeight();
				int nWidthBmp = imgInfo.getBitmap().getWidth();
				if(nHeightBmp <=0 || nWidthBmp <=0)
				{
					continue;
				}
				Rect dst = new Rect();
				// Without a position the picture is centered in the subtitle area and shrunk by
				// StretchToMax only if larger than it. A 200x100 bitmap in 1280x720 gets left 540
				// and top 310.
				if(nLeft <=0 && nRight<=0)
				{
					Point pt,src,dest;
					src = new Point(nWidthBmp,nHeightBmp);
					dest = new Point(width,height);
					pt = src;
					if (width < nWidthBmp || height < nHeightBmp)
					{
						// Need scale for fitting the surface size.
						pt = StretchToMax(src,dest);
					}
					dst.top = ((height-pt.y)/2 );
					dst.left = ((width-pt.x)/2);
					dst.bottom = dst.top+pt.y;
					dst.right = dst.left + pt.x;
				}
				else
				{
					if(nRight==-1)
					{
						dst.top = nTop;
						dst.left = nLeft;
						dst.bottom = dst.top+nHeightBmp;
						dst.right = dst.left + nWidthBmp;
					}
					else
					{
						dst.top = nTop;
						dst.left = nLeft;
						dst.bottom = nBottom;
						dst.right = nRight;
					}
				}
				if (rtUpdated == null)
				{
					Paint paint = new Paint();
					paint.setAntiAlias(true);
					canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG));
					// Adds the area origin and alignment shift; the measuring branch below records
					// the rect without them.
					dst.left += xBegin + xBeginBoundBox; // plus offset
					dst.right += xBegin + xBeginBoundBox; // plus offset
					dst.top += yBegin + yBeginBoundBox;
					dst.bottom += yBegin + yBeginBoundBox;

					// Fix drawing overlap
					boolean isOverLap = dst.bottom > lastDrawingRect.top &&
							    		dst.top < lastDrawingRect.bottom &&
							    		dst.right > lastDrawingRect.left &&
							    		dst.left < lastDrawingRect.right;
					// An overlapping picture is moved to start at the previous one's bottom,
					// keeping its height; only the picture drawn just before is compared.
					// lastDrawingRect starts at all zeros, which a picture with a non-negative top
					// cannot overlap.
					if (isOverLap)
					{
						voLog.i(TAG, "Before drawBitmap: L:" + dst.left + ", R:" + dst.right + "," +
								"T:" + dst.top + ", B:" + dst.bottom + " Last: L:" + lastDrawingRect.left + ", R:" + lastDrawingRect.right + "," +
									" T:" + lastDrawingRect.top + ", B:" + lastDrawingRect.bottom);
						int imgH = dst.bottom - dst.top;
						voLog.i(TAG, "fix top(" + dst.top + ") --> (" + lastDrawingRect.bottom + ")");
						dst.top = lastDrawingRect.bottom;
						dst.bottom = dst.top + imgH;
					}
					voLog.i(TAG, "Ready to drawBitmap: L:" + dst.left + ", R:" + dst.right + ", " +
							"T:" + dst.top + ", B:" + dst.bottom);
					canvas.drawBitmap(imgInfo.getBitmap(),null,dst,paint);
					// Update lastDrawingRect
					lastDrawingRect.left = dst.left;
					lastDrawingRect.right = dst.right;
					lastDrawingRect.top = dst.top;
					lastDrawingRect.bottom = dst.bottom;
				}
				else
				{
				// The measuring pass stays in area-relative coordinates, matching the text extents
				// CheckRect collects.
				CheckRect(rtUpdated,dst);
				}
			}
		}
		/**
		 * y is the text baseline, as for Canvas.drawText.
		 */
		private void drawText(Canvas canvas,String text ,float x ,float y , Paint paint)
		{
			voLog.d(TAG , "drawText = >[" + text + "]< ; x1="+(x +xBegin + xBeginBoundBox) +"," +" " + "y1=" + (y +yBegin+ yBeginBoundBox));
			canvas.drawText(text, x +xBegin+ xBeginBoundBox, y +yBegin+ yBeginBoundBox, paint);
		}
	
		/**
		 * nRightAdd widens the rectangle to the right; callers pass maxFontSize/2+6.
		 */
		private void drawRect(Canvas canvas ,Rect rect ,Paint paint , int nRightAdd)
		{
			Rect r = new Rect();
			r.left = rect.left  + xBegin + xBeginBoundBox;
			r.right = rect.right + xBegin + xBeginBoundBox +nRightAdd;
			r.top = rect.top  + yBegin+ yBeginBoundBox;
			r.bottom = rect.bottom + yBegin+ yBeginBoundBox;
			voLog.i(TAG , "drawRect: y1="+(r.top)+",y2=" + (r.bottom) + ",x1="+(r.left)+",x2=" + (r.right));
			canvas.drawRect(r, paint);
		}
		/**
		 * Re-anchors a percent rect horizontally in 0..100: LEFT moves the left edge to 0 and
		 * RIGHT the right edge to 100, and for pictures the opposite edge follows to keep the
		 * width; CENTER moves pictures only. A picture from 30 to 50 centered becomes 40 to 60.
		 * Preview mode and -1/-1 return a copy unchanged, and vertical alignment plays no other
		 * part.
		 */
		private Rect getRowRect(Rect rtIn ,boolean bPicture , int horizontal , int vertical )
		{
			Rect r  = new Rect( rtIn);
			if(mIsPreview)
			{
				 return r;
			}
			if(horizontal==-1&&vertical==-1)

				return r;
			Rect rOld =  new Rect();
			rOld.left=  0;
			rOld.top=  0;
			rOld.bottom=  100;
			rOld.right=  100;
			int nWidth = r.width();

			int nHeight = r.height();

			if(horizontal == JSSubTitleObject.HAlignmentType.LEFT.getValue())
			{
				r.left = rOld.left;
				if(bPicture)
					r.right = r.left+nWidth;
			}
			else
			if(horizontal == JSSubTitleObject.HAlignmentType.CENTER.getValue())
			{
				if(bPicture)
				{
					r.left = rOld.left+(rOld.right - rOld.left  - nWidth)/2;
					r.right = r.left+nWidth;
				}
	
			}
			else
			if(horizontal == JSSubTitleObject.HAlignmentType.RIGHT.getValue())
			{
				r.right = rOld.right;
				if(bPicture)
					r.left = r.right -nWidth ;
	
			}	
			
			return r;
		}
		
		/**
		 * Row font size in px for a row nDrawHeight tall: the largest segment size, raised by a
		 * third while under three quarters of the row, otherwise capped at the row; zero or less
		 * falls back to the row height. For a 48 px row, 30 becomes 40 and 40 becomes 48, while 60
		 * stays 60.
		 */
		private int getFontMaxSize(VOSubtitleTextRowInfo lineRowInfo, int nDrawHeight)
		{
			int nFontMaxSize = 0;
			for(int  k=0;k<lineRowInfo.segmentTextInfoList.size();k++)
			{
				VOSubtitleTextInfoEntry segmentTextInfo = lineRowInfo.segmentTextInfoList.get(k);
				int tmp = 0;
				if(segmentTextInfo.stringInfo.fontInfo.fontSizeStr.toLowerCase().indexOf("px")!=-1){
					tmp = (int) segmentTextInfo.stringInfo.fontInfo.fontSize;
				} else{
					tmp = (int) (getFontSize(segmentTextInfo,nDrawHeight) * nDrawHeight);
				}
				if (tmp > nFontMaxSize) {
					nFontMaxSize = tmp;
				}
			}
			if(nFontMaxSize>0 && nFontMaxSize<nDrawHeight){
				if (nFontMaxSize < (nDrawHeight * 3/4)) {
					nFontMaxSize = nFontMaxSize * 4 / 3;
				} else {
					nFontMaxSize = nDrawHeight;
				}
			}
			if(nFontMaxSize<=0){
				nFontMaxSize = nDrawHeight;
			}
			return nFontMaxSize;
		}
		/**
		 * The row's own alignment, or LEFT when lineRowInfo is null; preview mode returns the same
		 * value.
		 */
		private int getHorizontalAlignment(VOSubtitleTextRowInfo lineRowInfo){
			int n = JSSubTitleObject.HAlignmentType.LEFT.getValue();
			if(lineRowInfo!=null)
				n = lineRowInfo.textRowDes.horizontalAlignment;
			if(mIsPreview)
			{
				return n;
			}
			return n;
		}
		
		/**
		 * Shift added to all drawing to align the union of the block rects; computeBoundBox resets
		 * both to 0 on every call.
		 */
		private  int xBeginBoundBox=0 ,yBeginBoundBox=0;
		/**
		 * Unites the block rects and sets the shift that puts the union at the left, center or
		 * right, and top, center or bottom, of the full area in pixels; results go in the fields
		 * and the return is false. A union from 100 to 500 centered in width 1280 gives
		 * (1280-400)/2 - 100 = 340. Preview mode, an empty list or -1/-1 alignment leave both
		 * shifts at 0.
		 */
		private boolean computeBoundBox(ArrayList<Rect> arrRect, int horizontal , int vertical )
		{
			xBeginBoundBox = 0;
			yBeginBoundBox = 0;
	
			if(mIsPreview)
			{
				return false;
			}
			boolean b = false;
			Rect r = null;
			if (!arrRect.isEmpty()) {
				if (horizontal == -1 && vertical == -1) {
					return b;
				}
				r = new Rect(arrRect.get(0));
				for (int i = 1; i < arrRect.size(); i++) {
					Rect r2 = arrRect.get(i);
					if (r2.top < r.top) {
						r.top = r2.top;
					}
					if (r2.left < r.left) {
						r.left = r2.left;
					}
					if (r2.bottom > r.bottom) {
						r.bottom = r2.bottom;
					}
					if (r2.right > r.right) {
						r.right = r2.right;
					}
				}
				Rect rOld =  new Rect(0, 0, 100, 100);
				Rect rectSett = new Rect(toRealX(rOld.left),  toRealY(rOld.top),
										 toRealX(rOld.right), toRealY(rOld.bottom));
	
				int nH = rectSett.height();
	
				int nW = rectSett.width();
				if (horizontal == JSSubTitleObject.HAlignmentType.LEFT.getValue())
				{
					xBeginBoundBox = rectSett.left-r.left;
				}
				else if (horizontal == JSSubTitleObject.HAlignmentType.CENTER.getValue())
				{
						xBeginBoundBox = (nW-(r.right-r.left))/2+rectSett.left-r.left;
				}
				else if (horizontal == JSSubTitleObject.HAlignmentType.RIGHT.getValue())
	
				{
						xBeginBoundBox = rectSett.right-r.right;
				}	
				if (vertical == JSSubTitleObject.VAlignmentType.TOP.getValue())
					yBeginBoundBox = rectSett.top-r.top;
				else if (vertical == JSSubTitleObject.VAlignmentType.CENTER.getValue())
				{
					yBeginBoundBox = (nH-(r.bottom-r.top))/2+ rectSett.top-r.top;
				}
				else if (vertical == JSSubTitleObject.VAlignmentType.BOTTOM.getValue())
					yBeginBoundBox = rectSett.bottom-r.bottom;

			
			}
			return b;
		}
	
		/**
		 * Grows rtUpdated to include rtChecked, where -1 on a side means unset and takes
		 * rtChecked's value. Starting unset, 10,20,110,60 is copied; adding 5,70,90,100 then gives
		 * 5,20,110,100.
		 */
		private void CheckRect(Rect rtUpdated,Rect rtChecked) 
		{
			if(rtUpdated.right==-1)
			{
				rtUpdated.right = rtChecked.right;
			}
			else
			{
				if(rtUpdated.right < rtChecked.right)
					rtUpdated.right = rtChecked.right;
			}
			
			if(rtUpdated.bottom==-1)
			{
				rtUpdated.bottom = rtChecked.bottom;
			}
			else
			{
				if(rtUpdated.bottom < rtChecked.bottom)
					rtUpdated.bottom = rtChecked.bottom;
			}
	
			if(rtUpdated.left==-1)
			{
				rtUpdated.left = rtChecked.left;
			}
			else
			{
				if(rtUpdated.left > rtChecked.left)
					rtUpdated.left = rtChecked.left;
			}
			
			if(rtUpdated.top==-1)
			{
				rtUpdated.top = rtChecked.top;
			}
			else
			{
				if(rtUpdated.top > rtChecked.top)
					rtUpdated.top = rtChecked.top;
			}
			voLog.i(TAG, "CheckRect --> L:" + rtUpdated.left + ", R:" + rtUpdated.right + "," +
					" T:" + rtUpdated.top + ", B:" + rtUpdated.bottom);
		}	
		/**
		 * One extent per entry, rebuilt in each pass; the first pass's list drives alignment and
		 * backgrounds in the second.
		 */
		private  ArrayList<Rect> mBlockWindowRectList = new ArrayList<Rect>();

		
		/**
		 * Draws in two passes over all entries. Pass 0 paints nothing and only records each
		 * entry's extent in mBlockWindowRectList; pass 1 uses those extents for the alignment
		 * shift and a pull-up when content runs past the bottom, paints block backgrounds, then
		 * each entry's pictures, row backgrounds and text.
		 */
		private void doRenderSubtitle(Canvas canvas)
		{
			voLog.i(TAG, "+++ doRenderSubtitle +++");
			if(mIsPreview)
			{
				voLog.i(TAG,"onDraw: enableDraw= " + (enableDraw?1:0)+", mShow=%d"+(mShow?1: 0));
			}
			if(!enableDraw || !mShow )	
				return;
			if (vwSurface == null)
			{
				return;
			}
	
			// In preview the surface's size is the area, falling back to 600x90 when its height is
			// 0.
			if(mIsPreview)
			{
				width = canvas.getWidth();
				height = canvas.getHeight();
				if ( vwSurface != null ) {
					width = vwSurface.getWidth();
					height = vwSurface.getHeight();
				}
				if (height > 0) {
					xyRate = (float)width / height;
				} else {
					width = 600;
					height = 90;
					xyRate = (float)width / height;
				}
			}
			else
			{
				// Outside preview the subtitle's own rect is the area: percentages refer to it and
				// its top-left becomes xBegin and yBegin.
				width = mSubtitleInfo.rectRight - mSubtitleInfo.rectLeft;
				height = mSubtitleInfo.rectBottom - mSubtitleInfo.rectTop;
				if (height > 0) {
					xyRate = (float)width / height;
				}	
				xBegin = mSubtitleInfo.rectLeft;
				yBegin = mSubtitleInfo.rectTop;
				voLog.i(TAG,"xyRate2: " + xyRate + " = width(" + width + ") / height(" + height + ")");
			}
			if(mIsPreview)
			{
				voLog.i(TAG , " onDraw: width=" + width + ", height=" + height + ", xyRate=" + xyRate);
				voLog.i(TAG, " onDraw: xBegin=" + xBegin + ", yBegin=" + yBegin + ", canvas.getHeight()=" + canvas.getHeight()
						 + ", vwSurface.getHeight()="+ (vwSurface== null?0:vwSurface.getHeight()));
			}
			VOSubtitleInfo subtitleInfo = mSubtitleInfo;
	
			if(VOSubtitleRender.this.mContext ==null || mSubtitleInfo ==null || mSubtitleInfo.subtitleEntryList==null)
				return;


				//blockWindowRect  arlist in order to  draw border
				mBlockWindowRectList.clear();
				//block windows
				int maxBottomMove = 0;
				int maxFontSize = 0;
				// The largest row font is counted afresh for each subtitle drawn.
				this.maxFontSize = 0;
				for(int  ii=0; ii<2; ii++){ //first pass measures, second pass draws background and text
					if(ii==1)
					{
						if(!mBlockWindowRectList.isEmpty()){
							int HA = -1;
							int VA = -1;
							if(subtitleInfo.subtitleEntryList!=null && subtitleInfo.subtitleEntryList.size()>0){
								HA = subtitleInfo.subtitleEntryList.get(0).horizontalAlignment;
								VA = subtitleInfo.subtitleEntryList.get(0).verticalAlignment;
							}
							// Alignment comes from the first entry only and applies to the union
							// of all entries.
							computeBoundBox(mBlockWindowRectList, HA,VA);
							// Only without an alignment shift, content whose last entry ends below
							// the area is moved up by the excess: a last bottom of 760 in a 720 px
							// area gives -40.
							if((xBeginBoundBox == 0) && (yBeginBoundBox == 0))
							{
								int nMax = mBlockWindowRectList.get(mBlockWindowRectList.size()-1).bottom;
								int nH = height;
								if(nMax>nH)
								{
									maxBottomMove = nH - nMax;
								}
							}						
						}
					    
						drawBackground(canvas,subtitleInfo ,mBlockWindowRectList ,maxBottomMove,maxFontSize/2+6);
		
					}
					// To support multiple rect of text
					mBlockWindowRectList.clear();
					for(int i=0;i<subtitleInfo.subtitleEntryList.size();i++){
						// Each entry starts all -1, the unset marker CheckRect fills; resetting
						// the old-row state limits overlap pushing to rows of the same entry.
						Rect rtEntry = new Rect(-1, -1, -1, -1);
						mBlockWindowRectList.add(rtEntry);
						oldBottomSet = false;
						nOldBottom = -1;
						VOSubtitleInfoEntry block=subtitleInfo.subtitleEntryList.get(i);
						voLog.i(TAG, "+++ drawBlockTextInfo ---------------------------------------------------->" + i);
						drawBlockTextInfo(canvas, block, rtEntry, maxFontSize, maxBottomMove, ii);
						voLog.i(TAG, "--- drawBlockTextInfo ----------------------------------------------------<" +
								i + ", lineSize=" + block.subtitleDispInfo.lineTextRowInfoList.size());
					}
				}
			voLog.i(TAG, "--- doRenderSubtitle ---");
		}// doRenderSubtitle
		/**
		 * Replaces TextView drawing entirely; super.onDraw is never called, so the view's own text
		 * is not shown.
		 */
		public void onDraw(Canvas canvas)
		{
			if (canvas == null) {
				voLog.e(TAG, "canvas can not be null onDraw!");
			}
			doRenderSubtitle(canvas);
		}
	    /**
	     * Extent of the previous row in the current entry, used by drawLineTextRowInfo to push an
	     * overlapping row down; wrapping in drawSegmentTextInfo moves nOldBottom as well.
	     */
	    private  boolean oldBottomSet = false;
		private int  nOldTop = -1 , nOldLeft = -1 ,nOldRight = -1, nOldBottom = -1,maxFontSize = 0;

		/**
		 * Pictures are measured in pass 0 and drawn in pass 1, before the entry's rows so text
		 * paints over them.
		 */
		private void drawBlockTextInfo(Canvas canvas, VOSubtitleInfoEntry block, Rect rtEntry, 
				int maxFontSize, int maxBottomMove, int ii) {
			VOSubtitleDisplayInfo blockDisplayInfo = block.subtitleDispInfo;

			if (ii == 1)
			{
				voLog.d(TAG, "0drawPicture:" + ii);
				drawPicture(canvas,blockDisplayInfo , null);
			}
			else
			{
				voLog.d(TAG, "0drawPicture:" + ii);
				drawPicture(canvas,blockDisplayInfo , rtEntry);
			}
		
			if(blockDisplayInfo.lineTextRowInfoList==null)
				return ;
	
			for(int  j=0;j<blockDisplayInfo.lineTextRowInfoList.size();j++)
			{
				VOSubtitleTextRowInfo lineRowInfo = blockDisplayInfo.lineTextRowInfoList.get(j);
				voLog.i(TAG, ">> drawLineTextRowInfo -- -- -- -- -- -- -- -- -- -- -- -- -- -- -- -- -- -- --"
						+ j);
				drawLineTextRowInfo(canvas, lineRowInfo, rtEntry, maxBottomMove, ii);		
	
			}
		}
		/**
		 * Cursor for one row. All segments receive the same object, so a segment advances
		 * rWinRectLeft for the next, a wrap moves winRectTop and winRectBottom down, and nTopOld
		 * and nRightOld let a background start where the previous one ended on the same line.
		 */
		class DrawingLineInfo{
			int rWinRectRight;
			int rWinRectLeft;
			int winRectBottom;
			int winRectTop;
			int alignmentH;
			int nTopOld;
			int nRightOld;
		}
		/**
		 * Converts the row's percent rect to pixels, applies the bottom pull-up, pushes the row
		 * under the previous one if they overlap, sets its height to 1.2 times its largest font,
		 * measures the whole row for alignment, then draws segment by segment and records the
		 * entry's extent for the next row.
		 */
		private void drawLineTextRowInfo(Canvas canvas, VOSubtitleTextRowInfo lineRowInfo, Rect rtEntry,
				int maxBottomMove, int ii) {
			//line windows
			if(lineRowInfo==null || lineRowInfo.segmentTextInfoList==null){
				return;
			}
			Rect lineWindowRect = lineRowInfo.textRowDes.dataBox.rect;
			int rLineWindowRectLeft = toRealX(lineWindowRect.left);
			int rLineWindowRectRight = toRealX(lineWindowRect.right);
			if(rLineWindowRectRight<rLineWindowRectLeft)
				rLineWindowRectRight=rLineWindowRectLeft;
			int rLineWindowRectTop = toRealY(lineWindowRect.top);
			int rLineWindowRectBottom = toRealY(lineWindowRect.bottom);
			if (maxBottomMove < 0) {
				rLineWindowRectTop += (maxBottomMove );
				rLineWindowRectBottom += (maxBottomMove ); // Bottom offset
			}
			// If the previous row covered 500 to 548 and this one 530 to 578 with overlapping
			// sides, this row moves to 548 to 596.
			if (oldBottomSet){
				boolean isOverLap = rLineWindowRectBottom > nOldTop &&
									rLineWindowRectTop < nOldBottom &&
									rLineWindowRectRight > nOldLeft &&
									rLineWindowRectLeft < nOldRight;
				if (isOverLap){
					int nH = rLineWindowRectBottom - rLineWindowRectTop;
					if (rLineWindowRectTop < nOldBottom){
						rLineWindowRectTop = nOldBottom;
						rLineWindowRectBottom = rLineWindowRectTop + nH;
					}
				}
			}
			int rLineWindowRectHeight = rLineWindowRectBottom
					- rLineWindowRectTop;
	
	
			int nFontMaxSize = getFontMaxSize(lineRowInfo,
					rLineWindowRectHeight);
			if (nFontMaxSize > maxFontSize) {
				maxFontSize = nFontMaxSize;
			}
			// A 40 px largest font makes the row 48 px tall.
			if(nFontMaxSize>0)
				rLineWindowRectHeight = (int)(nFontMaxSize*1.2f);
			rLineWindowRectBottom = rLineWindowRectTop + rLineWindowRectHeight;
			//segment text windows
			int nLeftFirst = rLineWindowRectLeft;
			int lengthOfOneLine = 0;
			// Total width of all segments with the same paint setup used for drawing, needed
			// before any segment is placed.
			for (int k = 0; k < lineRowInfo.segmentTextInfoList.size(); k++) {
				Paint paintTmp, strokePaintTmp;
				paintTmp = new Paint();
				paintTmp.setAntiAlias(true);
				strokePaintTmp = null;
				VOSubtitleTextInfoEntry segmentTextInfo = lineRowInfo.segmentTextInfoList
						.get(k);
				String strText = segmentTextInfo.text;
				setTextViewByTextInfo(lineRowInfo, segmentTextInfo,
						paintTmp, strokePaintTmp);
				paintTmp.setTextAlign(Paint.Align.LEFT);
				lengthOfOneLine += (int)paintTmp.measureText(strText);
				paintTmp = null;
			}
	
	
			// RIGHT and CENTER place the measured line in the area's width: a 400 px line in 1280
			// starts at 880 or 440.
			int horizonAlignment = getHorizontalAlignment(lineRowInfo);
			if (horizonAlignment == JSSubTitleObject.HAlignmentType.RIGHT.getValue() ||
					horizonAlignment == JSSubTitleObject.HAlignmentType.CENTER.getValue()) {
				if (horizonAlignment == JSSubTitleObject.HAlignmentType.RIGHT.getValue()) {
					// RIGHT anchors the row to the subtitle rect's right edge, in the rect's own
					// coordinates. Both cases keep the left edge at least 2 px in.
					rLineWindowRectRight = width;
					rLineWindowRectLeft = rLineWindowRectRight - lengthOfOneLine;
				}
				if (horizonAlignment == JSSubTitleObject.HAlignmentType.CENTER.getValue()){
					rLineWindowRectLeft = (width - lengthOfOneLine)/2;
				}
				rLineWindowRectLeft = Math.max(2, rLineWindowRectLeft);
				nLeftFirst = rLineWindowRectLeft;
			}
	
			DrawingLineInfo drawingLineInfo_org = new DrawingLineInfo();
			 drawingLineInfo_org.nTopOld =-1;
			 drawingLineInfo_org.nRightOld =-1;
			 
			drawingLineInfo_org.rWinRectRight = rLineWindowRectRight;
			drawingLineInfo_org.rWinRectLeft= rLineWindowRectLeft;
			drawingLineInfo_org.winRectBottom = rLineWindowRectBottom;
			drawingLineInfo_org.winRectTop= rLineWindowRectTop;
			drawingLineInfo_org.alignmentH= horizonAlignment;
			for (int k = 0; k < lineRowInfo.segmentTextInfoList.size(); k++) {
				DrawingLineInfo drawingLineInfo = drawingLineInfo_org;
				voLog.i(TAG, "> drawSegmentTextInfo -  -  -  -  -  -  -  -  -  -  -  -  -  -  -  -  -  -" + k + " , " + ii);
				drawSegmentTextInfo(canvas, lineRowInfo, rtEntry,
						maxFontSize, ii, k, nLeftFirst,
						drawingLineInfo);
			}//next lineRowInfo.segmentTextInfoList.size()
			// The entry's accumulated extent, not only this row, becomes the reference for the
			// next row's overlap check.
			nOldBottom = rtEntry.bottom;
			nOldTop = rtEntry.top;
			nOldLeft = rtEntry.left;
			nOldRight = rtEntry.right;
			oldBottomSet = true;
		}
		/**
		 * Splits at newlines, drops empty lines and appends one-character lines to the previous
		 * line while that is under 32 characters. "ab\nc\n\nde" gives "abc" and "de"; a
		 * one-character first line stays on its own.
		 */
		private ArrayList<String> reConcatenateWithoutNewLine(String strText) {
			// Rewrite the string
			ArrayList<String> textArray = new ArrayList<String>();
			String[] text = strText.split("\n");
			for (int j1 = 0; j1 < text.length; j1++){
				if (text[j1].length() > 1){
					textArray.add(text[j1]);
				} else if (text[j1].length() == 1) {
					if (textArray.size() > 0) {
						// single chars are appended to the previous line while it is shorter than 32 chars
						String s = textArray.get(textArray.size()-1);
						if (s.length() < 32) {
							s += text[j1];
							textArray.set(textArray.size()-1, s);
						} else {
							textArray.add(text[j1]);
						}
					} else {
						textArray.add(text[j1]);
					}
				}
			}
			return textArray;
		}
		
		/**
		 * Draws one segment of a row; pass 0 only measures, adding each line's background rect to
		 * rtEntry. Vertical rows draw one character per cell; horizontal text is split into lines,
		 * each wrapped against the area's width and drawn with background, edge effect and fill,
		 * while the cursor in drawingLineInfo advances.
		 */
		private  void drawSegmentTextInfo(Canvas canvas,
				VOSubtitleTextRowInfo lineRowInfo, Rect rtEntry,
				int maxFontSize, int ii, int k, int nLeftFirst,
				DrawingLineInfo drawingLineInfo) {
			Paint	paintBack = new Paint();
			paintBack.setTextAlign(Paint.Align.LEFT);
	
			int color = lineRowInfo.textRowDes.dataBox.color;
			paintBack.setColor(color);
			// A fully transparent row color means no background at all.
			if(paintBack.getAlpha()==0 )
			{
				paintBack = null;
			}
	
			
			Paint	paintTmp = new Paint();
	 		paintTmp.setAntiAlias(true);
			
			Paint	strokePaintTmp = null;
			
			VOSubtitleTextInfoEntry segmentTextInfo = lineRowInfo.segmentTextInfoList.get(k);
			
			int edgeType = segmentTextInfo.stringInfo.charEffect.edgeType;
			if(edgeType==VOSubTitleJsonParser.EDGE_TYPE_RAISED || edgeType==VOSubTitleJsonParser.EDGE_TYPE_DEPRESSED)
			{ 
				strokePaintTmp = new Paint();
				strokePaintTmp.setAntiAlias(true);
				strokePaintTmp.setTextAlign(Paint.Align.LEFT);
			}                	

			String strText = segmentTextInfo.text;
			voLog.i(TAG, "/> Ready to draw segment.text: __" + strText + "__");
	
			boolean bVertical = lineRowInfo.textRowDes.printDirection > 1;
			if(lineRowInfo.textRowDes.printDirection == 1 || lineRowInfo.textRowDes.printDirection ==3)
				strText = reverseString(strText);
			
		
			int  nFntSize = setTextViewByTextInfo(lineRowInfo, segmentTextInfo , 
				paintTmp,strokePaintTmp);

			if(strokePaintTmp!=null)
			{
				strokePaintTmp.setTextAlign(Paint.Align.LEFT);
				strokePaintTmp.setStyle(Paint.Style.STROKE);
				// The raised and depressed stroke paint uses a fixed 4 px outline whatever the
				// font size.
				strokePaintTmp.setStrokeWidth(4f);
			}
			paintTmp.setTextAlign(Paint.Align.LEFT);
			// desc is half the paint's descent; the baseline is drawn desc above a line's bottom,
			// and the centering below adds half the spare height.
			int desc = (int) paintTmp.descent()/2;
		
	
			Rect rtBack = new Rect();
			
			if(bVertical)
			{
				
				// Each character gets a cell as tall as the row is wide, stacked down from
				// winRectTop, with its baseline a quarter cell above the cell's bottom; for a 40
				// px wide row, character index 2 sits at winRectTop+110. The local width here is
				// the row width, not the renderer's.
				int nLen = strText.length();
				//centered
				if(nFntSize<drawingLineInfo.rWinRectRight - drawingLineInfo.rWinRectLeft && 
						drawingLineInfo.rWinRectRight - drawingLineInfo.rWinRectLeft - nFntSize >0)
					desc += (drawingLineInfo.rWinRectRight - drawingLineInfo.rWinRectLeft - nFntSize)/2;	
				rtBack.left = drawingLineInfo.rWinRectLeft-3;
				int width =  drawingLineInfo.rWinRectRight-drawingLineInfo.rWinRectLeft;
	
				for(int  i_char = 0;i_char<nLen;i_char++)
				{
					char  szChar = strText.charAt(i_char);
					String	charStr = "";
					charStr +=szChar;
					if(paintBack!=null && ii==1) 
					{
						rtBack.top = drawingLineInfo.winRectTop+width*i_char;
						rtBack.bottom = drawingLineInfo.winRectTop+width*(i_char+1);
						rtBack.right = rtBack.left+(int)paintTmp.measureText(charStr);
						drawRect(canvas , rtBack,paintBack,maxFontSize/2+6);
						
					}
					if(strokePaintTmp!=null && ii==1)
					{
						drawText(canvas,charStr,drawingLineInfo.rWinRectLeft+2,
								drawingLineInfo.winRectTop+width*(i_char+1) - width/4,strokePaintTmp);
					}					
					if(ii==1)
					{

						drawText(canvas,charStr,drawingLineInfo.rWinRectLeft+2,
								drawingLineInfo.winRectTop+width*(i_char+1) - width/4,paintTmp);
					}
				
				}
				// Advances the cursor past all characters for the next segment.
				drawingLineInfo.winRectTop += width*nLen;

			}
			else
			{
					// Centers the font in the row: a 48 px row with a 36 px font adds 6 to desc.
					if(nFntSize<drawingLineInfo.winRectBottom - drawingLineInfo.winRectTop  && 
							drawingLineInfo.winRectBottom - drawingLineInfo.winRectTop - nFntSize >0)
						desc += (drawingLineInfo.winRectBottom - drawingLineInfo.winRectTop  - nFntSize)/2;	
	
					ArrayList<String> textArray = reConcatenateWithoutNewLine(strText);
					int leftNow = drawingLineInfo.rWinRectLeft;
					int j1 = 0;
					while(j1<textArray.size()){
						String sUse = textArray.get(j1);
						if (sUse.length() > 0) {
							String strLeft = sUse;
							boolean bNextLine = false;
							while(strLeft.length()>0){
								int widthOfText = (int)paintTmp.measureText(strLeft);
								// Wrapping is tested against the subtitle rect's right edge, in the
								// rect's own coordinates like leftNow.
								boolean bNeedSplit = (widthOfText + leftNow) > width;
								// The piece after a wrap is drawn whole without another width
								// test, so each text line wraps at most once.
								if (bNextLine) {
									bNeedSplit = false;
								}
								if (bNeedSplit){
									// breakText counts the characters that fit in width-leftNow;
									// the break moves back to the last space or tab if that is
									// fewer than 10 characters before it. With 14 fitting in
									// "hello world again" the line is "hello world" and " again"
									// carries on.
									int nPos = paintTmp.breakText(strLeft, true, width - leftNow, null);
									if (nPos >= 0){
										sUse = strLeft.substring(0, nPos);
										// Prefer breaking at the last space or tab
										int newLine = sUse.lastIndexOf(" ");
										if (newLine == -1){
											newLine = sUse.lastIndexOf("\t");
										}
										if(newLine>0 && (nPos - newLine) < 10){
											strLeft = strLeft.substring(newLine);
											sUse = sUse.substring(0 , newLine);
										}
										else
										{
											strLeft = strLeft.substring(nPos);
										}
										bNextLine = true;
									} else {
										// Can't split
										sUse = strLeft;
										strLeft = "";
										bNextLine = false;
									}
									widthOfText = (int)paintTmp.measureText(sUse);
								} else {
									sUse = strLeft;
									strLeft = "";
									bNextLine = false;
								}
								// A single-segment row is re-aligned piece by piece, so each
								// wrapped piece is right-aligned or centered on its own.
								if(lineRowInfo.segmentTextInfoList.size()==1 && drawingLineInfo.alignmentH == JSSubTitleObject.HAlignmentType.RIGHT.getValue() ){
									leftNow = drawingLineInfo.rWinRectRight-widthOfText;
									if(leftNow<2)
										leftNow = 2;
	
								}
								else if(lineRowInfo.segmentTextInfoList.size()==1 && drawingLineInfo.alignmentH == JSSubTitleObject.HAlignmentType.CENTER.getValue()){
									leftNow = (width-widthOfText)/2;
									if(leftNow<2)
										leftNow = 2;
	
								}
								rtBack.left = leftNow;
								
								// The first segment, or a piece starting at the row's start, gets
								// 5 extra px of background to the left.
								if(k==0 || nLeftFirst==leftNow)
									 rtBack.left = rtBack.left-5;
								
								voLog.i(TAG, "Subtitle = " + textArray.get(j1));
								rtBack.top = drawingLineInfo.winRectTop+(drawingLineInfo.winRectBottom - drawingLineInfo.winRectTop)*j1;
								rtBack.bottom = drawingLineInfo.winRectTop+(drawingLineInfo.winRectBottom - drawingLineInfo.winRectTop)*(j1+1);
								rtBack.right = rtBack.left+widthOfText;
									// On the same line, a background that would start inside the
									// previous segment's is moved to its right edge so they do not
									// overlap; a new line resets that edge.
									if(drawingLineInfo.nTopOld != rtBack.top && drawingLineInfo.nTopOld != -1){
										drawingLineInfo.nRightOld = -1;
									}
									else
									{
										// Align to previous right
										if(drawingLineInfo.nRightOld>=0 &&
											rtBack.left<drawingLineInfo.nRightOld &&
											rtBack.right>=drawingLineInfo.nRightOld){	
											
											rtBack.left = drawingLineInfo.nRightOld;
										}
										drawingLineInfo.nRightOld = rtBack.right;
									}
									drawingLineInfo.nTopOld=rtBack.top;
								if (ii == 1 && paintBack != null) {
									drawRect(canvas, rtBack, paintBack,maxFontSize/2+6);
								}
								
								if(strokePaintTmp!=null)// add edge
								{
									int topAdd = 0;
									 {
											//draw stroke edge
											if(edgeType>VOSubTitleJsonParser.EDGE_TYPE_UNIFORM)// shadow edge types
											{		
												if (ii==1)
												{
													drawText(canvas,sUse,leftNow , 
														drawingLineInfo.winRectTop+(drawingLineInfo.winRectBottom - drawingLineInfo.winRectTop)*(j1+1)-desc+topAdd,strokePaintTmp);
												}
											}
											else
											{
												int savedColor = paintTmp.getColor();
												paintTmp.setColor(segmentTextInfo.stringInfo.charEffect.edgeColor);
												// The offset copy uses a row height divided by 30,
												// at least 2 px. For example, a 48 px row gives 2.
												// Depressed is shifted down-right and raised up-left.
												int nWid2 = (drawingLineInfo.winRectBottom - drawingLineInfo.winRectTop)/30;
												if(nWid2<2)
													nWid2 = 2;
												
												if(edgeType == VOSubTitleJsonParser.EDGE_TYPE_DEPRESSED && ii==1)
												{
													drawText(canvas,sUse,leftNow + nWid2, 
															drawingLineInfo.winRectTop+(drawingLineInfo.winRectBottom - drawingLineInfo.winRectTop)*(j1+1)-desc  + nWid2,paintTmp);
												}
												else
												if(edgeType == VOSubTitleJsonParser.EDGE_TYPE_RAISED && ii==1)
												{
	
													drawText(canvas,sUse,leftNow - nWid2, 
															drawingLineInfo.winRectTop+(drawingLineInfo.winRectBottom - drawingLineInfo.winRectTop)*(j1+1)-desc  - nWid2,paintTmp);
												}
												paintTmp.setColor(savedColor);
											}
											//end of draw stroke edge
									}
								}
								if(ii==1)//font text
								{
									// A uniform edge draws the text in the edge color with STROKE
									// style, using the width set by setTextViewByTextInfo, then
									// the fill on top.
									if(edgeType==VOSubTitleJsonParser.EDGE_TYPE_UNIFORM)// text edge
									{
										int savedColor = paintTmp.getColor();
										paintTmp.setColor(segmentTextInfo.stringInfo.charEffect.edgeColor);
										paintTmp.setStyle(Paint.Style.STROKE);
										drawText(canvas, sUse,leftNow,drawingLineInfo.winRectTop+(drawingLineInfo.winRectBottom - drawingLineInfo.winRectTop)*(j1+1)-desc,paintTmp);
										paintTmp.setStyle(Paint.Style.FILL);
										paintTmp.setColor(savedColor);
	
									}
									drawText(canvas,sUse,leftNow,drawingLineInfo.winRectTop+(drawingLineInfo.winRectBottom - drawingLineInfo.winRectTop)*(j1+1)-desc,paintTmp);
								}
	
								// Done in both passes, so pass 0 measures the entry and pass 1
								// recomputes the same extent.
								CheckRect(rtEntry,rtBack);
	
								// Several segments on one text line flow left to right; an italic
								// segment adds a third of its font size for the slant.
								if(lineRowInfo.segmentTextInfoList.size()>1 && textArray.size()==1){
									drawingLineInfo.rWinRectLeft += widthOfText; // Reset left point for next segment.
				    				
									if(segmentTextInfo.stringInfo.charEffect.isItalic)
										drawingLineInfo.rWinRectLeft += nFntSize/3;
								}
								// A wrap returns the cursor to the row's start and moves it down
								// one row height; nOldBottom follows so the next row starts below.
								if(bNextLine){
									drawingLineInfo.rWinRectLeft = nLeftFirst;
									leftNow = nLeftFirst;
									int nH = drawingLineInfo.winRectBottom-drawingLineInfo.winRectTop;
									drawingLineInfo.winRectTop = rtBack.bottom;
									drawingLineInfo.winRectBottom += nH;
	
									nOldBottom = drawingLineInfo.winRectBottom;
									oldBottomSet = true;
								}
								else
								{
									nOldBottom = rtEntry.bottom;
	
								}
	
									oldBottomSet = true ;
								
							}//next while
						}
						j1++;
					}//next textArray
			}//endif vertical
	
		} //segment draw

		
		/**
		 * Paints one rectangle per entry that has non-empty text and a measured extent, in the
		 * entry's rect color; a transparent color skips the entry. The rectangle is the union of
		 * the measured extent and the entry's aligned percent rect in pixels, with left and top
		 * clamped at 0 and the same pull-up as the text.
		 */
		private  void drawBackground(Canvas canvas ,VOSubtitleInfo subtitleInfo ,ArrayList<Rect> arrRect  ,int maxBottomMove ,int nRightAdd)
		{
	
	
			for(int i=0;i<subtitleInfo.subtitleEntryList.size();i++)
			{
	
				VOSubtitleInfoEntry    blockInfo=subtitleInfo.subtitleEntryList.get(i);
				VOSubtitleDisplayInfo dispInfo = blockInfo.subtitleDispInfo;
	
	    	 Paint paint = new Paint();	
			 paint.setTextAlign(Paint.Align.LEFT);
			 int color =blockInfo.subtitleRectInfo.color;
		     paint.setColor(color);
		     boolean bHasText = false;
			 if(paint.getAlpha()==0)
				 continue;
			 //Check if dispInfo has Valid Text
			 if((dispInfo.lineTextRowInfoList!=null))
			 {
					for(int  j=0;j<dispInfo.lineTextRowInfoList.size();j++)
					{
						VOSubtitleTextRowInfo rowInfo = dispInfo.lineTextRowInfoList.get(j);
						if(rowInfo != null && rowInfo.segmentTextInfoList != null){
							for(int k = 0; k < rowInfo.segmentTextInfoList.size(); ++k){
								if(	rowInfo.segmentTextInfoList.get(k) != null && 
									rowInfo.segmentTextInfoList.get(k).text != null && 
									rowInfo.segmentTextInfoList.get(k).text.length() > 0){
									bHasText = true;
									break;
								}
							}
						}
					}
			 }
			// One uniform background per block instead of separate regions for each line break
			 
			 if(bHasText && ((arrRect.get(i).left !=-1)||(arrRect.get(i).top !=-1) || (arrRect.get(i).bottom  !=-1)||
					 (arrRect.get(i).right !=-1) ) )
			 {
				Rect rtDraw = getRowRect(blockInfo.subtitleRectInfo.rect  ,false ,blockInfo.horizontalAlignment
						,blockInfo.verticalAlignment);
				int nLeftW = toRealX(rtDraw.left);
				int nRightW = toRealX(rtDraw.right);
				if(nRightW<nLeftW)
					nRightW=nLeftW;
				int nTopW = toRealY(rtDraw.top);
				int nBottomW = toRealY(rtDraw.bottom);
				Rect rtBack = new Rect();						
				
				rtBack.left = arrRect.get(i).left;
				if(rtBack.left<0)
					rtBack.left = 0;
				rtBack.right = arrRect.get(i).right;
				rtBack.top = arrRect.get(i).top;
				if(rtBack.top <0)
					rtBack.top = 0;
				rtBack.bottom = arrRect.get(i).bottom;
				
				if(rtBack.left>nLeftW){
					rtBack.left=nLeftW;
				}
				if(rtBack.top>nTopW){
					rtBack.top = nTopW;
				}
				if(rtBack.right<nRightW){
					rtBack.right = nRightW;
				}
				if(rtBack.bottom<nBottomW){
					rtBack.bottom = nBottomW; 
				}
				
				if(maxBottomMove<0)
				{
					rtBack.bottom += maxBottomMove;
					rtBack.top += maxBottomMove;
	
				}
				drawRect(canvas,rtBack,paint,nRightAdd);
	
			 }
	
			}
		}
	}
	/**
	 * Largest size with src's aspect ratio that fits dest: 2000x500 into 1280x720 has ratio 4,
	 * above 1.78, so it becomes 1280x320; otherwise the height fills dest.
	 */
	private static Point StretchToMax(Point src,Point dest)// keeps aspect ratio while fitting dest
	{
			Point pt= new Point(0,0);
			float fSrc = (float)src.x / (float)src.y;
			float fDest = (float)dest.x / (float)dest.y;
			if (fSrc > fDest){
				pt.x = dest.x;
				pt.y = (int)(pt.x/fSrc);
			}
			else {
				pt.y = dest.y;
				pt.x = (int)(fSrc*pt.y);
			}
			return pt;
	}
	/**
	 * Scales a percent rect about its center, limiting width to 100 and shifting it back inside
	 * 0..100. 40..60 scaled by 2 becomes 30..70; 10..30 scaled by 3 is 60 wide and centered at 20
	 * would start at -10, so it becomes 0..60.
	 */
	private static Rect scaleRect(Rect rt,float scaleRate)
	{

		Rect r = new Rect(rt);
		int nW = r.width();
		int nH = r.height();
		
		int xCenter = r.centerX();
		int yCenter = r.centerY();	
		//max is 100
		if(nW*scaleRate>100.0f && nW>0)
			scaleRate = 100.0f/nW;
		nW = (int)(nW*scaleRate);
		nH = (int)(nH*scaleRate);
		
	
		r.left = xCenter-nW/2;
		r.right = r.left+nW;
		if(r.right>100)
		{
			r.right = 100;
			r.left = r.right-nW;
		}

		if(r.left<0)
		{
			r.left = 0;
			r.right = nW;
		}		
		r.top = yCenter-nH/2;		
		r.bottom = r.top+nH;
		if(r.bottom>100)
		{
			r.bottom = 100;
			r.top = r.bottom-nH;
		}
		
		if(r.top<0)
		{
			r.top = 0;
			r.bottom = nH;
		}		
		
		return r;
	
	}
	
	/**
	 * Hands the trim characters to the shared parser used by render and previewSubtitle.
	 */
	public void setSubtitleTrim(String trimChars)
	{
		mSubtitleJsonParser.setSubtitleTrim(trimChars);		
	}
}
