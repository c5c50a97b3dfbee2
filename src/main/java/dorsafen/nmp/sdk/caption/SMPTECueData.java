/*
 * Holds one caption cue: its text blocks, a creator tag and two attribute maps. The constructor
 * fills a defaults map with every known style key, overrides some values for TYPE_CC_608,
 * TYPE_CC_708, WebVTT and SRT, and then copies the result into the region map. The keys in the
 * defaults map decide what setRegionAttributes accepts. Region values start equal to the type's
 * defaults and change only through the setters.
 */
package dorsafen.nmp.sdk.caption;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import dorsafen.nmp.sdk.NMPTimedText;

/**
 * Wrapper class for SMPTECueData
 * 
 *@exclude
 */
public class SMPTECueData {
	/**
	 * Appended to by addTextBlocks and returned live by getTextBlocks.
	 */
	private ArrayList<SMPTETextBlock> mSMPTETextBlockList;
	private String createdBy;
	/**
	 * Holds every accepted key with its per-type default. Inside this class it is filled only
	 * during construction.
	 */
	private HashMap <String,String> mDefaultAttributes;
	/**
	 * Current values for the cue. It starts as a copy of the defaults and is changed by the two
	 * setters.
	 */
	private HashMap <String,String> regionAttributes;
	
	public SMPTECueData(int type) {
		super();
		mSMPTETextBlockList = new ArrayList<SMPTETextBlock>();
		createdBy = "";
		mDefaultAttributes = new HashMap <String,String>();
		regionAttributes = new HashMap <String,String>();
		// The base defaults go in first so that the type-specific puts in the switch overwrite
		// them, not the other way round.
		setDefaultAttributes();
		
		switch(type)
		{
			// TYPE_CC_708 gets its encoding and then every 608 setting as well.
			case NMPTimedText.TYPE_CC_708:
				setCC708Attributes();
				// falls through to also apply the 608 attributes
			case NMPTimedText.TYPE_CC_608:
				setCC608Attributes();
	
				break;
			// WebVTT and SRT only raise the bottom safe area from 0 to 10. Other types keep the
			// base defaults.
			case NMPTimedText.TYPE_WEBVTT:
			case NMPTimedText.TYPE_SRT:
				mDefaultAttributes.put("smpteCustBottomSafeArea", "10");
				break;
			default:
				break;
		}
		// Copied after every override, so region values start equal to the final defaults. The
		// maps are separate after this, so editing a region value leaves the default unchanged.
		regionAttributes.putAll(mDefaultAttributes);
	}
	
	private void setCC608Attributes()
	{
		mDefaultAttributes.put("smpteCustVerticalAlign","top");
		mDefaultAttributes.put("smpteCustLineHeightCalc","lineHeight");
		mDefaultAttributes.put("smpteCustExtentWidthDefault", "0");
		mDefaultAttributes.put("smpteCustExtentHeightDefault", "0");
		mDefaultAttributes.put("smpteCustApplyRegionBgColor", "true");
		mDefaultAttributes.put("smpteCustAllowRegionWidthExpansion", "true");
		mDefaultAttributes.put("smpteCustLineHeightScalingFactor", "0.75");
		mDefaultAttributes.put("smpteCustTextSizeScalingFactor", "0.90");
		mDefaultAttributes.put("textAlign", "left");
		mDefaultAttributes.put("fontSize", "5.3%");
		mDefaultAttributes.put("lineHeight", "5.3%");
		mDefaultAttributes.put("cellResolution", "40 19");
		mDefaultAttributes.put("fontFamily","monospace");
	}
	
	private void setCC708Attributes() {
		mDefaultAttributes.put("encoding", "cc708");
	}
	
	private void setDefaultAttributes() {
		mDefaultAttributes.clear();
		mDefaultAttributes.put("id","");
		mDefaultAttributes.put("smpteCustVerticalAlign","bottom");
		mDefaultAttributes.put("smpteCustTextSizeScalingFactor","0.85");
		mDefaultAttributes.put("smpteCustLineHeightScalingFactor","1.0");
		mDefaultAttributes.put("smpteCustLineHeightCalc","cellResolution");
		mDefaultAttributes.put("smpteCustBottomSafeArea","0");
		mDefaultAttributes.put("smpteCustExtentWidthDefault","100");
		mDefaultAttributes.put("smpteCustExtentHeightDefault","0");
		mDefaultAttributes.put("smpteCustOriginXDefault","0");
		mDefaultAttributes.put("smpteCustOriginYDefault","80");
		mDefaultAttributes.put("smpteCustApplyRegionBgColor","false");
		mDefaultAttributes.put("smpteCustAllowRegionWidthExpansion","false");
		mDefaultAttributes.put("smpteFlashRegionBegin","");
		mDefaultAttributes.put("smpteFlashRegionDuration","");
		mDefaultAttributes.put("smpteFlashTextColor","");
		mDefaultAttributes.put("smpteFlashTextBackgroundColor","");
		mDefaultAttributes.put("backgroundColor","dorsafenDefault");
		mDefaultAttributes.put("encoding","");
		mDefaultAttributes.put("cellResolution", "32 15");
		mDefaultAttributes.put("color", "white");
		mDefaultAttributes.put("direction", "ltr");
		mDefaultAttributes.put("display", "auto");
		mDefaultAttributes.put("displayAlign", "before");
		mDefaultAttributes.put("extent", "auto");
		mDefaultAttributes.put("fontFamily", "");
		mDefaultAttributes.put("fontSize", "");
		mDefaultAttributes.put("fontStyle", "normal");
		mDefaultAttributes.put("fontWeight", "normal");
		mDefaultAttributes.put("image", "");
		mDefaultAttributes.put("imageType", "");
		mDefaultAttributes.put("lineHeight", "");
		mDefaultAttributes.put("opacity", "1.0");
		mDefaultAttributes.put("origin", "auto");
		mDefaultAttributes.put("overflow", "hidden");
		mDefaultAttributes.put("padding", "");
		mDefaultAttributes.put("showBackground", "always");
		mDefaultAttributes.put("textAlign", "center");
		mDefaultAttributes.put("textDecoration", "none");
		mDefaultAttributes.put("textOutline", "none");
		mDefaultAttributes.put("unicodeBidi", "normal");
		mDefaultAttributes.put("visibility", "visible");
		mDefaultAttributes.put("wrapOption", "");
		mDefaultAttributes.put("writingMode", "");
		mDefaultAttributes.put("zIndex", "0");
	}
	
	/**
	 * Appends after any blocks already held and never replaces them.
	 */
	public void addTextBlocks(ArrayList<SMPTETextBlock> blocks){
		for(SMPTETextBlock text : blocks) mSMPTETextBlockList.add(text);
		
	}
	public String getCueDataCreatedBy(){
		return createdBy;
		
	}
	
	/**
	 * Returns the internal map itself, so a caller's edits change what isAttributeValid and
	 * setRegionAttributes accept.
	 */
	public HashMap<String, String> getDefaultAttributes() {
		return mDefaultAttributes;
	}
	
	/**
	 * Returns null for any key absent from the defaults map.
	 */
	public String getDefaultRegionAttribute(String key){
		if(mDefaultAttributes.containsKey(key))
			return mDefaultAttributes.get(key);
		else return null;
	}
	
	public String getRegionAttribute(String key){
		if(regionAttributes.containsKey(key))
			return regionAttributes.get(key);
		else return null;
	}
	
	public HashMap<String, String> getRegionAttributes() {
		return regionAttributes;
	}
	
	public ArrayList<SMPTETextBlock> getTextBlocks(){
		return mSMPTETextBlockList;
	}
	public boolean isAttributeValid(String key) {
		if (mDefaultAttributes.containsKey(key))
			return true;
		return false;
	}
	
	public void setCueDataCreatedBy(String tagName){
		createdBy = tagName;
		
	}
	/**
	 * Overwrites only a key already in the region map. An unknown key is ignored and returns
	 * false, so no new keys appear.
	 */
	public boolean setRegionAttribute(String key, String value) {
		if (regionAttributes.containsKey(key)) {
			regionAttributes.put(key, value);
			return true;
		}
		return false;
	}
	
	/**
	 * Copies each entry whose key is in the defaults map and skips the rest. It returns false if
	 * anything was skipped, but the accepted entries are still applied: {color, foo} sets color
	 * and returns false.
	 */
	public boolean setRegionAttributes(HashMap<String, String> attributes) {
		Boolean ret = true;
		for(Map.Entry<String, String> entry : attributes.entrySet())
		{
			if (mDefaultAttributes.containsKey(entry.getKey())) {
				regionAttributes.put(entry.getKey(), entry.getValue());
			} else
			{
				ret = false;
			}
		}
		return ret;
	}
}
