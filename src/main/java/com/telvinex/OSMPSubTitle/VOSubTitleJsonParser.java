/*
 * Converts a JSON subtitle description into a VOSubtitleInfo tree for display. The string entry
 * point cuts off an optional trailing #ID3 marker, parses the text and passes the object to the
 * JSONObject overload. That overload reads the root rect, then walks the blocks, each block's
 * images and lines, and each line's segments. Helpers turn window, rect, image-descriptor and
 * segment objects into JS* holders, map edge-style and font names to codes, prefix colors with an
 * alpha byte and decode backslash-u escapes. Two pieces of state carry across calls: mImageStores,
 * which supplies pixel data by img-id, and the trim character set from setSubtitleTrim.
 */
package com.telvinex.OSMPSubTitle;

import android.graphics.Color;

import com.telvinex.OSMPSubTitle.DataObject.ImageStore;
import com.telvinex.OSMPSubTitle.DataObject.JSImage;
import com.telvinex.OSMPSubTitle.DataObject.JSImageDescription;
import com.telvinex.OSMPSubTitle.DataObject.JSLine;
import com.telvinex.OSMPSubTitle.DataObject.JSRect;
import com.telvinex.OSMPSubTitle.DataObject.JSSegment;
import com.telvinex.OSMPSubTitle.DataObject.JSWindow;
import com.telvinex.OSMPSubTitle.DataObject.VOSubtitleImageInfo;
import com.telvinex.OSMPSubTitle.DataObject.VOSubtitleImageInfoData;
import com.telvinex.OSMPSubTitle.DataObject.VOSubtitleImageInfoDescriptor;
import com.telvinex.OSMPSubTitle.DataObject.VOSubtitleInfo;
import com.telvinex.OSMPSubTitle.DataObject.VOSubtitleInfoEntry;
import com.telvinex.OSMPSubTitle.DataObject.VOSubtitleStringInfo;
import com.telvinex.OSMPSubTitle.DataObject.VOSubtitleTextInfoEntry;
import com.telvinex.OSMPSubTitle.DataObject.VOSubtitleTextRowInfo;
import com.telvinex.OSMPUtils.voLog;
import com.telvinex.OSMPUtils.voOSType;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VOSubTitleJsonParser {
	
    private static final String TAG = "VOSubTitleJsonParser";    
    
    /**
     * Edge style codes returned by mappingEdgeType and stored in the edgeType fields of blocks,
     * rows, images and segments. NONE is also the result for any style name that is not
     * recognised.
     */
    final static int EDGE_TYPE_NONE = 0;
    final static int EDGE_TYPE_RAISED = 1;
    final static int EDGE_TYPE_DEPRESSED = 2;
    final static int EDGE_TYPE_UNIFORM = 3;
    final static int EDGE_TYPE_LEFT_DROP_SHADOW = 4;
    final static int EDGE_TYPE_RIGHT_DROP_SHADOW = 5;
    
	private int extractValue(String valueString,String tag){
		// Keeps only digits and dots, so the unit and any sign are dropped, and the value is
		// truncated to an int. For example "12.7%" becomes 12. A string with no digits throws
		// NumberFormatException, which the callers handle like a JSONException.
		String value  = valueString.replaceAll("[^0-9.]", "");
		Float ret = Float.parseFloat(value);
		voLog.d(TAG, "extractValue from "+valueString+" to "+ret+" for "+tag);
		return ret.intValue();
	}
	/**
	 * True when a percent sign appears anywhere in the string, as in "80%" or "80 %". getSegment
	 * uses it to tell a relative font size from an absolute one.
	 */
	private boolean isUnitPercentage(String valueString){
		return (valueString.indexOf("%")!=-1);
	}
	/**
	 * Reads the four edges from obj's "rect" child in the order top, left, right, bottom. Failures
	 * are only logged: a missing child or an edge that will not parse stops the reads there, so
	 * earlier edges keep their values and the rest keep JSRect's initial ones. Units are dropped,
	 * so "10%" and "10px" both give 10.
	 */
	private JSRect getRectData (JSONObject obj) {
		JSRect jsRect = new JSRect();
		try{
			JSONObject rectObj = obj.getJSONObject("rect");		
			jsRect.top = extractValue( rectObj.getString("top"),"top");
			jsRect.left = extractValue( rectObj.getString("left"),"left");
			jsRect.right = extractValue( rectObj.getString("right"),"right");
			jsRect.bottom = extractValue( rectObj.getString("bottom"),"bottom");
		}catch(JSONException | NumberFormatException e){
			voLog.w(TAG, "There is something wrong: "+ e.toString());
		}
		return jsRect;
	}	
	/**
	 * Fills a JSWindow from obj's "window" child in this order: rect, both alignments, background
	 * opacity and color, then the "edge" child. The first missing key ends the reads and is only
	 * logged, so a window without "edge" keeps its color but leaves all three edge fields at their
	 * initial values. The partly filled window is still returned.
	 */
	private JSWindow getWindowData(JSONObject obj){
		JSWindow window = new JSWindow();
		try {
			JSONObject windowObj = obj.getJSONObject("window");
			window.jsRect = getRectData(windowObj);
			window.setAlignment(JSWindow.ALIGNMENT.HORIZONTAL, windowObj.getString("ha"));
			window.setAlignment(JSWindow.ALIGNMENT.VERTICAL, windowObj.getString("va"));
			window.opacity = windowObj.getDouble("opacity");
			window.color 	= windowObj.getString("color");
			JSONObject edgeObj = windowObj.getJSONObject("edge");
			window.edgeOpacity 	= edgeObj.getDouble("opacity");
			window.edgeColor 	= edgeObj.getString("color");
			window.edgeStyle	= edgeObj.getString("style");
		} 
		catch (JSONException e) {
			voLog.w(TAG, "There is something wrong: "+ e.toString());
		}			
		return window;
	}
	/**
	 * Reads img-id and scaling from the "img-descriptor" child. A missing key is logged, and the
	 * fields not yet read stay at their initial values.
	 */
	private JSImageDescription getImageDescription(JSONObject obj){
		JSImageDescription imgDesc = new JSImageDescription();
		try {
			JSONObject newObj = obj.getJSONObject("img-descriptor");
			imgDesc.img_id = newObj.getString("img-id");
			imgDesc.scaling = newObj.getString("scaling");
		} catch (JSONException e) {
			voLog.w(TAG, "Error in getImageDescription:" + e.toString());
		}
		return imgDesc;
	}
	/**
	 * Builds one JSSegment from a segment object: the raw text first, then the style flags,
	 * opacity, color, size, font and edge from the "format" child. A missing key or a size that
	 * will not parse ends the reads and is only logged, and the segment object is returned even
	 * when only partly filled.
	 */
	private JSSegment getSegment(JSONObject obj){
		JSSegment 		jsSegment = null;
		try{
			jsSegment = new JSSegment();
			jsSegment.text = obj.getString("text");
			JSONObject textFormatObj = obj.getJSONObject("format");
			try {
				// Decoded here only for the log line. The stored text stays raw, and
				// parseObj2SubtitleInfo decodes it again.
				String utf8Code = uencodeStr(jsSegment.text);
				voLog.i(TAG, "GetText: ___"+ utf8Code+"___"+textFormatObj.getString("size"));
			} catch (UnsupportedEncodingException e) {
				voLog.w(TAG, "There is something wrong: "+ e.toString());
			}
			jsSegment.isBold = textFormatObj.getBoolean("bold");
			jsSegment.isItalic = textFormatObj.getBoolean("italic");
			jsSegment.hasTextUnderline = textFormatObj.getBoolean("underline");
			jsSegment.opacity = textFormatObj.getDouble("opacity");			
			jsSegment.color = textFormatObj.getString("color");
			String fontSizeStr = textFormatObj.getString("size");		
			jsSegment.fontSizeStr = fontSizeStr;
			// A percentage becomes a fraction and anything else stays an absolute number. The
			// value is truncated before dividing, so "87.5%" gives 87 and then 0.87, while "24px"
			// gives 24.0. The original string is kept in fontSizeStr as well.
			if (isUnitPercentage(fontSizeStr)){
				jsSegment.fontSize = extractValue(fontSizeStr,"fontSize")/100.0F;
			}else{
				jsSegment.fontSize = extractValue(fontSizeStr,"fontSize");
			}			
			jsSegment.fontFamily = textFormatObj.getString("font");
			JSONObject	segmentEdgeObj = textFormatObj.getJSONObject("edge");
			jsSegment.edgeOpacity 	= segmentEdgeObj.getDouble("opacity");
			jsSegment.edgeColor 	= segmentEdgeObj.getString("color");
			jsSegment.edgeStyle		= segmentEdgeObj.getString("style");
		} catch (JSONException | NumberFormatException e) {
			voLog.w(TAG, "There is something wrong: "+ e.toString());
		}
		
		return jsSegment;
	}
	/**
	 * Inserts a two-digit hex alpha after the '#', so a #RRGGBB color becomes #AARRGGBB, the
	 * alpha-first form Color.parseColor reads. Alpha is scaled from 0..1 to 0..255 and rounded:
	 * 0.5 gives 127.5, rounded to 128, hex "80", so "#FF0000" becomes "#80FF0000". An alpha of 0
	 * gives "0", padded to "00". Every '#' in the string gets the prefix, and a string without '#'
	 * comes back unchanged.
	 */
	public static String addAlpha(String originalColor, double alpha) {
		long alphaFixed = Math.round(alpha * 255);
		
		String alphaHex = Long.toHexString(alphaFixed);
		
		if(alphaHex.length() == 1) {
			alphaHex = "0" + alphaHex;
		}
		originalColor = originalColor.replace("#", "#" + alphaHex);
		return originalColor;
	}	
	/**
	 * Matches the style name to an EDGE_TYPE code, ignoring case. Any other name, such as "none",
	 * yields EDGE_TYPE_NONE.
	 */
	private int mappingEdgeType(String type) {
		int edgeStyle = EDGE_TYPE_NONE;
		if (type.equalsIgnoreCase("raised"))
			edgeStyle = EDGE_TYPE_RAISED;
		else if (type.equalsIgnoreCase("depressed"))
			edgeStyle = EDGE_TYPE_DEPRESSED;
		else if (type.equalsIgnoreCase("uniform"))
			edgeStyle = EDGE_TYPE_UNIFORM;
		else if (type.equalsIgnoreCase("left-shadowed"))
			edgeStyle = EDGE_TYPE_LEFT_DROP_SHADOW;
		else if (type.equalsIgnoreCase("right-shadowed"))
			edgeStyle = EDGE_TYPE_RIGHT_DROP_SHADOW;
		
		return edgeStyle ;
	}
    // Turns a sequence of \\uXXXX escapes into the characters they encode
    public String uencodeStr(String str) throws UnsupportedEncodingException{
        // The regex matches a literal backslash-u. Element 0 holds any text before the first
        // escape and is kept as it is, so text with no escapes decodes to itself.
        String tmp[] = str.split("\\\\u");
        String convertedString = tmp[0];
        // Each later element is the text that followed one marker, and the whole element must
        // parse as hex to be decoded. So 0048 becomes H, but 0048ello fails to parse and is kept
        // with its marker, as is a value above the Unicode range. Empty elements come from two
        // markers in a row, and split drops trailing ones itself, so a marker at the end or a
        // doubled marker vanishes.
        for (int i=1;i<tmp.length;i++){
            String s = tmp[i];
            if (s.isEmpty())
                continue;
            
            try {
                Integer codePoint = Integer.parseInt(s, 16);
                char[] chars = Character.toChars(codePoint);
                convertedString += String.valueOf(chars);
            } catch (IllegalArgumentException e) {
                // Not a code point: the marker and what follows it are kept as they came
                convertedString += "\\u" + s;
            }
        }
        return convertedString;
    }
    /**
     * Maps a font family name to a numeric font style code, ignoring case. Both "default" and any
     * unlisted name give 0.
     */
    private int mappingFontFamily(String fontFamily) {
		int fontStyle = 0;
		if (fontFamily.equalsIgnoreCase("default"))
			fontStyle = 0;
		else if (fontFamily.equalsIgnoreCase("courier"))
			fontStyle = 14;
		else if (fontFamily.equalsIgnoreCase("monospace-serif"))
			fontStyle = 1;
		else if (fontFamily.equalsIgnoreCase("times new roman"))
			fontStyle = 13;
		else if (fontFamily.equalsIgnoreCase("helvetica"))
			fontStyle = 15;
		else if (fontFamily.equalsIgnoreCase("monospace"))
			fontStyle = 8;
		else if (fontFamily.equalsIgnoreCase("arial"))
			fontStyle = 16;
		else if (fontFamily.equalsIgnoreCase("casual"))
			fontStyle = 5;
		else if (fontFamily.equalsIgnoreCase("cursive"))
			fontStyle = 6;
		else if (fontFamily.equalsIgnoreCase("sans-serif-smallcaps"))
			fontStyle = 7;
		
		else if (fontFamily.equalsIgnoreCase("Yu Gothic"))
			fontStyle = 19;

		return fontStyle ;
	}
    /**
     * Image payloads keyed by img-id. This class never adds or removes entries; it only reads them
     * in retrieveImageData.
     */
    public HashMap<String,ImageStore> mImageStores = new HashMap<String, ImageStore>();
    
	/**
	 * Walks obj into a VOSubtitleInfo. The root rect is kept both as the original strings and as
	 * unit-free ints. Each block becomes an entry built from its window, then its images, then its
	 * lines, and each line becomes a row holding its segments. A JSON or number error anywhere
	 * ends the walk. The block in progress is dropped, since it is added only after all its lines,
	 * but blocks already added stay and the partial result is returned.
	 */
	public VOSubtitleInfo parseObj2SubtitleInfo (JSONObject obj){
        VOSubtitleInfo 		subtitleInfo = new VOSubtitleInfo();
        JSONArray 			blockArray ;
        JSONArray 			lineArray;
        
        try {       
        	JSONObject rectObj = obj.getJSONObject("rect");
			subtitleInfo.rectTopString 	= 	rectObj.getString("top");
			subtitleInfo.rectTop 		= 	extractValue(subtitleInfo.rectTopString,"top");
			subtitleInfo.rectLeftString = 	rectObj.getString("left");
			subtitleInfo.rectLeft 		= 	extractValue(subtitleInfo.rectLeftString,"left");
			subtitleInfo.rectRightString = 	rectObj.getString("right");
			subtitleInfo.rectRight		= 	extractValue(subtitleInfo.rectRightString,"right");
			subtitleInfo.rectBottomString	= rectObj.getString("bottom");
			subtitleInfo.rectBottom 	= 	 extractValue( rectObj.getString("bottom"),"bottom");
			blockArray = obj.getJSONArray("blocks");			
			for (int i=0; i < blockArray.length(); i++)	{
	        	VOSubtitleInfoEntry voblock = new VOSubtitleInfoEntry();
	            JSONObject blockObj = blockArray.getJSONObject(i);
	            JSWindow jsWindow = getWindowData(blockObj);
				voblock.subtitleRectInfo.rect.top 	= jsWindow.jsRect.top;
				voblock.subtitleRectInfo.rect.bottom= jsWindow.jsRect.bottom;
				voblock.subtitleRectInfo.rect.left 	= jsWindow.jsRect.left;
				voblock.subtitleRectInfo.rect.right = jsWindow.jsRect.right;
				voblock.subtitleRectInfo.color		= Color.parseColor( addAlpha(jsWindow.color,jsWindow.opacity));
				voblock.subtitleRectInfo.edgeType 	= mappingEdgeType(jsWindow.edgeStyle);
				voblock.subtitleRectInfo.edgeColor	= Color.parseColor( addAlpha(jsWindow.edgeColor,jsWindow.edgeOpacity));
				voblock.verticalAlignment 	= jsWindow.verticalAlignment.getValue();
				voblock.horizontalAlignment	= jsWindow.horizontalAlignment.getValue();
	        		
				// Images are read before lines. A missing "images" array is handled inside and
				// does not stop the block.
				retrieveImageData(voblock,blockObj);
				// A block without "lines" gets null here and keeps only its window and image data.
				lineArray = getLineArray(blockObj);
				if (lineArray != null) {
					for (int j=0; j < lineArray.length(); j++) {   
						VOSubtitleTextRowInfo 	lineTextRowInfo = new VOSubtitleTextRowInfo();					
						JSLine jsLineInfo = new JSLine();
	                    JSONObject lineObj = lineArray.getJSONObject(j);
	                    jsLineInfo.jsWindow = getWindowData(lineObj);
	                    lineTextRowInfo.textRowDes.dataBox.rect.top 	= jsLineInfo.jsWindow.jsRect.top;
	                    lineTextRowInfo.textRowDes.dataBox.rect.bottom 	= jsLineInfo.jsWindow.jsRect.bottom;
	                    lineTextRowInfo.textRowDes.dataBox.rect.right 	= jsLineInfo.jsWindow.jsRect.right;
	                    lineTextRowInfo.textRowDes.dataBox.rect.left 	= jsLineInfo.jsWindow.jsRect.left;
	                    lineTextRowInfo.textRowDes.dataBox.color		= Color.parseColor(addAlpha(jsLineInfo.jsWindow.color,jsLineInfo.jsWindow.opacity));
	                    lineTextRowInfo.textRowDes.dataBox.edgeType 	= mappingEdgeType(jsLineInfo.jsWindow.edgeStyle);
	                    lineTextRowInfo.textRowDes.dataBox.edgeColor	= Color.parseColor(addAlpha(jsLineInfo.jsWindow.edgeColor,jsLineInfo.jsWindow.edgeOpacity));
	                    lineTextRowInfo.textRowDes.horizontalAlignment 	= jsLineInfo.jsWindow.horizontalAlignment.getValue();
	                    lineTextRowInfo.textRowDes.verticalAlignment 	= jsLineInfo.jsWindow.verticalAlignment.getValue();
	
	                    JSONArray segmentArray = lineObj.getJSONArray("segments");  
						for (int k=0; k < segmentArray.length(); k++) {
							JSONObject segmentObj = segmentArray.getJSONObject(k);
							
							JSSegment jsSegment = getSegment(segmentObj);
							VOSubtitleTextInfoEntry segmentTextInfoEntry= new VOSubtitleTextInfoEntry();
							String stringText;
							try {
								// Cleanup runs in a fixed order: decode escapes, strip U+FEFF byte
								// order marks, fall back to the raw text if that left nothing,
								// remove CR and LF, then trim the configured blank characters from
								// both ends.
								int originalTextLength = jsSegment.text.length();
								stringText = uencodeStr(jsSegment.text);
								stringText = stringText.replace("\ufeff","");
								// Text that decodes to nothing (byte order marks only) is kept as it came
								if ((originalTextLength > 0) && (stringText.length() == 0)) {
									stringText = jsSegment.text;
								}
								if (stringText.length() > 0) {
									stringText = stringText.replace("\r", "");
									stringText = stringText.replace("\n", "");
								}
								// The trim set is placed inside a regex character class. With
								// removeBlanks set to a space, text "  Hi  " loses its trailing
								// run and then its leading run, leaving "Hi". A set that makes a
								// bad pattern is caught and logged, and the text keeps whatever
								// trimming already succeeded.
								if ((removeBlanks != null) && (removeBlanks.length() > 0)) {
									int blanksLength = removeBlanks.length();
									if (blanksLength > 0) {
										try {
											String pattern = "["+removeBlanks+"]+$";
											stringText = stringText.replaceAll(pattern, "");
											pattern = "^["+removeBlanks+"]+";
											stringText = stringText.replaceAll(pattern, "");
										} catch (Exception ex) {
											voLog.w(TAG, "There is something wrong: "+ ex.toString());
										}
									}
								}
								voLog.i(TAG, "=> ConvertUTF16 = _"+stringText);
								jsSegment.text = stringText; 
							} catch (UnsupportedEncodingException e1) {
								voLog.w(TAG, "There is something wrong: "+ e1.toString());
							}
							
	                    	segmentTextInfoEntry.text		= jsSegment.text;
	                    	segmentTextInfoEntry.stringInfo	= new VOSubtitleStringInfo();
	                    	segmentTextInfoEntry.stringInfo.fontInfo.fontSize 	= jsSegment.fontSize;
	                    	segmentTextInfoEntry.stringInfo.fontInfo.fontSizeStr 	= jsSegment.fontSizeStr;
	                    	segmentTextInfoEntry.stringInfo.fontInfo.fontStyle 	= mappingFontFamily(jsSegment.fontFamily);
	 
	                    	segmentTextInfoEntry.stringInfo.charEffect.isItalic		=	jsSegment.isItalic;
	                    	segmentTextInfoEntry.stringInfo.charEffect.isBold		=	jsSegment.isBold;
	                    	segmentTextInfoEntry.stringInfo.charEffect.hasUnderline	=	jsSegment.hasTextUnderline;
	                    	segmentTextInfoEntry.stringInfo.charEffect.edgeType		=	mappingEdgeType(jsSegment.edgeStyle);
	                    	// The segment is added to the row only if its colors parse. If one
	                    	// does not, the segment is dropped and only logged.
	                    	try {
	                    		segmentTextInfoEntry.stringInfo.fontInfo.fontColor= Color.parseColor(addAlpha(jsSegment.color, jsSegment.opacity));
	                    		String colorString = addAlpha(jsSegment.edgeColor, jsSegment.edgeOpacity);
	                    		voLog.d(TAG, "edgeColor: "+jsSegment.edgeColor +"->"+colorString);
	                    		segmentTextInfoEntry.stringInfo.charEffect.edgeColor	=	Color.parseColor(colorString);
	                    		lineTextRowInfo.segmentTextInfoList.add( segmentTextInfoEntry);
	                    	} catch (NumberFormatException nfe) {
	                    		voLog.e(TAG, "NumberFormatExceptiont: "+jsSegment.color +", "+jsSegment.edgeColor +", "+ jsSegment.edgeOpacity);
	                    	} catch (IllegalArgumentException iae) {
	                    		voLog.e(TAG, "IllegalArgumentException: "+jsSegment.color +", "+jsSegment.edgeColor +", "+ jsSegment.edgeOpacity);
	                    	}
						}	
						// The row is added even when every segment was dropped for a bad color, so
						// a row may hold no segments.
						voblock.subtitleDispInfo.lineTextRowInfoList.add(lineTextRowInfo);
					}
				}
				subtitleInfo.subtitleEntryList.add(voblock);
			}
        } 
        catch (JSONException | NumberFormatException e) {
			voLog.w(TAG, "There is something wrong: "+ e.toString());
        } 
        return subtitleInfo;
	}
	
    /**
     * Entry point for raw text. A trailing "#ID3" marker is cut off and recorded in isForID3, so
     * "{...}#ID3" is parsed as "{...}" with isForID3 true. The check uses the first occurrence, so
     * text that also has "#ID3" earlier is parsed unchanged. When the text is not a JSON object
     * the error is logged and null is returned. Otherwise the stored jsonString is the text
     * without the marker.
     */
    public VOSubtitleInfo parseObj2SubtitleInfo (String jsonString){ 	
    	voLog.d(TAG, "var parseObj2SubtitleInfo = "+jsonString);
        VOSubtitleInfo subtitleInfo = null;
        JSONObject obj;
        
        boolean id3Parse = false;
        String id3tag = "#ID3";
        
    	if (jsonString.indexOf(id3tag) == ( jsonString.length() - id3tag.length())){
    		jsonString = jsonString.substring(0,jsonString.length() - id3tag.length());
    		id3Parse = true;    		
    		voLog.i(TAG, "2var parseObj2SubtitleInfo = "+jsonString);
    	}
        try { 
        	obj = new JSONObject(jsonString);    
        	subtitleInfo=parseObj2SubtitleInfo(obj);
        	subtitleInfo.jsonString = jsonString;
        }
        catch(JSONException e) {  
			voLog.w(TAG, "There is something wrong: "+ e.toString());
        }  
        if ( subtitleInfo != null){
        	subtitleInfo.isForID3 = id3Parse;
        }
        return subtitleInfo;
    } 
    /**
     * Characters trimmed from both ends of each segment's text. The default empty string, or null,
     * turns trimming off. The field is read during each parse, so a new value from setSubtitleTrim
     * applies to later parses.
     */
    private String removeBlanks = "";
    public void setSubtitleTrim(String removeBlanks)
    {
    	this.removeBlanks = removeBlanks;
    }
	/**
	 * Returns the block's "lines" array, or logs and returns null when the key is missing or not
	 * an array.
	 */
	private JSONArray getLineArray(JSONObject blockObj) {
		JSONArray lineArray = null;
        try {		
			lineArray = blockObj.getJSONArray("lines"); 
		} catch (JSONException e) {
			voLog.w(TAG, "There is something wrong: "+ e.toString());
		}
		return lineArray;
	}
	/**
	 * Adds one image entry to voblock for each element of the block's "images" array. Position,
	 * colors and edge come from the image's window, id and scaling from its descriptor, and pixels
	 * and size from the matching ImageStore. A block without "images" is only logged at info
	 * level. A JSON error part way through stops the loop, and images already added stay.
	 */
	private void retrieveImageData ( VOSubtitleInfoEntry voblock, JSONObject blockObj) {
        JSONArray imageArray = null;		
		try {
			imageArray = blockObj.getJSONArray("images");
	        for (int j=0; j < imageArray.length(); j++) {
	        	VOSubtitleImageInfo subtitleImageInfo = new VOSubtitleImageInfo();
	        	JSImage jsImage = new JSImage();
	        	
	            JSONObject imgObj = imageArray.getJSONObject(j);
	            jsImage.jsWindow = getWindowData(imgObj);
	            jsImage.jsImgDesc = getImageDescription(imgObj);
	               
	            subtitleImageInfo.imageInfoDescriptor = new VOSubtitleImageInfoDescriptor();
	            subtitleImageInfo.imageInfoDescriptor.img_id = jsImage.jsImgDesc.img_id;
	            subtitleImageInfo.imageInfoDescriptor.scaling	= jsImage.jsImgDesc.scaling;
	            subtitleImageInfo.imageInfoDescriptor.imageRectInfo.rect.top 	= jsImage.jsWindow.jsRect.top;
	            subtitleImageInfo.imageInfoDescriptor.imageRectInfo.rect.bottom 	= jsImage.jsWindow.jsRect.bottom;
	            subtitleImageInfo.imageInfoDescriptor.imageRectInfo.rect.right 	= jsImage.jsWindow.jsRect.right;
	            subtitleImageInfo.imageInfoDescriptor.imageRectInfo.rect.left 	= jsImage.jsWindow.jsRect.left;
	            subtitleImageInfo.imageInfoDescriptor.imageRectInfo.color		= Color.parseColor(addAlpha(jsImage.jsWindow.color,jsImage.jsWindow.opacity));
	            subtitleImageInfo.imageInfoDescriptor.imageRectInfo.edgeType 	= mappingEdgeType(jsImage.jsWindow.edgeStyle);
	            subtitleImageInfo.imageInfoDescriptor.imageRectInfo.edgeColor	= Color.parseColor(addAlpha(jsImage.jsWindow.edgeColor,jsImage.jsWindow.edgeOpacity));
	        	
	            // Every img-id used in the JSON must already be registered in mImageStores. An
	            // image whose entry is missing (never deposited, or withdrawn) is left out.
	            ImageStore imgStore = mImageStores.get(subtitleImageInfo.imageInfoDescriptor.img_id);
	            if (imgStore == null)
	            	continue;
	            subtitleImageInfo.imageData = new VOSubtitleImageInfoData();
	            subtitleImageInfo.imageData.width = imgStore.width;
	            subtitleImageInfo.imageData.height = imgStore.height;
	            subtitleImageInfo.imageData.size = imgStore.size;
	            subtitleImageInfo.imageData.picData = imgStore.data;
	            subtitleImageInfo.imageData.imageType = voOSType.VOOSMP_IMAGE_TYPE.valueOf(imgStore.type);	            
	            voLog.i(TAG, "ImageType = "+subtitleImageInfo.imageData.imageType);
	         
	            voblock.subtitleDispInfo.imageInfo.add(subtitleImageInfo);
			}			
		} catch (JSONException e) {	
			voLog.i(TAG, "There is no image info. for subtitle");
		} 
	}
}
