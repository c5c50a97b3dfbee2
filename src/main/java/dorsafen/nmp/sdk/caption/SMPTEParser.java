/*
 * Parses the TTML caption document held in the inherited mXML into SMPTECueData cues, each
 * carrying region attributes and a list of SMPTETextBlock runs, which getCueDataArray returns. The
 * constructor runs the whole parse once. For each tag, parseXML first moves a small state machine
 * (document start, region, styling, body) and then passes the event to the handler for that state.
 * Body elements look up region and style definitions by id, and only definitions parsed before the
 * referencing element can be found. The current cue, text block, span count, white-space mode and
 * subtitle type are fields carried from event to event rather than passed along.
 */
package dorsafen.nmp.sdk.caption;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import dorsafen.nmp.sdk.NMPLog;
import dorsafen.nmp.sdk.NMPTimedText;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class SMPTEParser extends NMPTimedText {

	private static final String TAG = "SMPTEParser";
    private ArrayList<SMPTECueData> mCueDataList;   //Data structure containing all the cues
    /**
     * Never reset to null once set: text and attributes keep going to the last cue created until
     * another element with a matching region attribute replaces it.
     */
    private SMPTECueData mCueData=null;             //Current cue called from the XML file
    /**
     * Empty means the tt element had no cellResolution; parse_region_block copies it into a region
     * only when it is non-empty.
     */
    private String cellResolution="";               //cellResolution attribute of TTML header
    private ArrayList<StylingDefinition> mStylingDefinitionList;    //list of all the styling definitions 
    private StylingDefinition mStyling=null;        //current styling from the XML file
    private ArrayList<RegionDefinition> mRegionDefinitionList;  //list of all the Regions definitions in the TTML file
    private RegionDefinition mRegion=null;          //region from the TTML file.
    private int mTextType=0;		                //used to define the caption type to the SMPTE (TTML)
    /**
     * A span opens its own text block only when this count exceeds 1, so the first span of a
     * paragraph shares the paragraph's block.
     */
    private int spanCount=0;                        //number of times a new span is detected in the XML stream.                
    /**
     * The block that text nodes, line breaks and span attributes currently write to; set to null
     * when a cue takes its blocks.
     */
    private SMPTETextBlock mSMPTETextBlock;

    private enum ParsingStateEnum{
        IDLE,
        PARSE_DOCUMENT_START_BLOCK,
        PARSE_REGION_BLOCK,
        PARSE_STYLING_BLOCK,
        PARSE_BODY
    }
    private ParsingStateEnum parsingState=ParsingStateEnum.IDLE;
    private enum WhiteSpaceEnum{
        PRESERVE,
        DEFAULT
    }
    /**
     * Parser-wide: set by a space attribute on a p or span and kept for all later elements until
     * another space attribute changes it.
     */
    private WhiteSpaceEnum whiteSpaceMode=WhiteSpaceEnum.DEFAULT;
    private enum SubtitleTypeEnum{
        TEXT,
        IMAGE
    }
    /**
     * Switched to IMAGE by the first image element and set back to TEXT only at the start of
     * parseXML, so later text nodes are stored as image data.
     */
    private SubtitleTypeEnum subtitleType=SubtitleTypeEnum.TEXT;  
    /**
     * Blocks of the cue being built, handed to that cue and emptied when the tag that created the
     * cue closes.
     */
    private ArrayList<SMPTETextBlock> mSMPTETextBlockList;
    
	public SMPTEParser(NMPTimedText timedText){
		super(timedText);
		
		//cues and text blocks parsed from the XML
		mCueDataList=new ArrayList<SMPTECueData>();
        mSMPTETextBlockList=new ArrayList<SMPTETextBlock>();
        //STYLING and Regions definitions
        mStylingDefinitionList=new ArrayList<StylingDefinition>();
        mRegionDefinitionList=new ArrayList<RegionDefinition>();
        //Get the subTitle Type
		mTextType=timedText.getType();
		
		// parseXML reads the lists and mTextType set above, so it must stay the last step.
		parseXML();
    }

    /**
     * extract styling attributes referenced by style ID on p or span elements
     *
     * @param parser XML parser positioned on the current tag
     */
    private void extract_styling_attributes(XmlPullParser parser) {

        if("p".equals(parser.getName()) || "span".equals(parser.getName())){

            for (int j = 0; j < parser.getAttributeCount(); j++) {
                String attribute = parser.getAttributeName(j);
                String value = parser.getAttributeValue(j);
                //if style is defined, then find the matching style and read the associated data.
                if ("style".equals(attribute)) {
                    // Every definition whose id matches is applied in list order, so with a
                    // duplicate id the later definition's values replace the earlier ones on a
                    // text block.
                    for (StylingDefinition entry : mStylingDefinitionList) {
                        if (value.equals(entry.getAttribute("id"))) {
                            for (Map.Entry<String, String> styleAttribute : entry.getAttributeList().entrySet()) {
                                if (!"id".equals(styleAttribute.getKey().toString())) {
                                    // A span's style goes to its current text block; a p's style,
                                    // or a span's when no block exists, goes to the cue through
                                    // setRegionAttribute.
                                    if (mSMPTETextBlock != null && "span".equals(parser.getName())) {
                                        mSMPTETextBlock.setAttribute(styleAttribute.getKey().toString(),styleAttribute.getValue().toString());
                                    } else if (mCueData != null) {
                                        mCueData.setRegionAttribute(styleAttribute.getKey().toString(), styleAttribute.getValue().toString());
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

   private void parseXML()
    {
		try {
	        XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
	        // Namespace-aware parsing makes getName and getAttributeName return local names, so a
	        // prefixed attribute such as xml:space is matched later as space.
	        parserFactory.setNamespaceAware(true);
	        XmlPullParser xmlParser = parserFactory.newPullParser();
	        xmlParser.setInput(new StringReader(mXML)) ;

	    	subtitleType=SubtitleTypeEnum.TEXT;  

            int eventType = xmlParser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {

                switch(eventType)
                {
	            	case XmlPullParser.START_TAG:
	            	case XmlPullParser.END_TAG:
	            		// State is updated before data, so an opening tt, region, styling or body
	            		// tag is already handled by its own block's handler, while their closing
	            		// tags arrive with the state back at IDLE.
	            		update_parsing_state(xmlParser, eventType);
	            		// tags also update the parsed data
	            	case XmlPullParser.TEXT:
	                    update_parsing_data(xmlParser, eventType);
	                    break;
	                default:
	                    break;
                }
                
                eventType = xmlParser.next();
            }
		    } catch (IOException ex) {
		    	NMPLog.e(TAG, "Error parsing XML: "+ex);
		    } catch (XmlPullParserException xmlError){
		    	NMPLog.e(TAG,xmlError.getMessage());
		    }
		// Cleared even after an error; cues parsed before the failure stay in mCueDataList.
		mXML = null;
    }
	    
    private void update_parsing_state(XmlPullParser xmlParser, int eventType)
    {
    	switch(eventType){

        case XmlPullParser.START_TAG:
            // Only these four tag names change state; any other tag, such as a style inside
            // styling, leaves the current block in place.
            if("tt".equals(xmlParser.getName())){
                parsingState=ParsingStateEnum.PARSE_DOCUMENT_START_BLOCK;
            }
            if("region".equals(xmlParser.getName())){
                parsingState=ParsingStateEnum.PARSE_REGION_BLOCK;
            }
            if("styling".equals(xmlParser.getName())){
                mStyling=null;
                parsingState=ParsingStateEnum.PARSE_STYLING_BLOCK;
            }
            if("body".equals(xmlParser.getName())){
                parsingState=ParsingStateEnum.PARSE_BODY;
            }
            break;

        case XmlPullParser.END_TAG:
            // Closing names are matched ignoring case, opening names are not; only these four
            // closings return to IDLE.
            if("tt".equalsIgnoreCase(xmlParser.getName()) || "region".equalsIgnoreCase(xmlParser.getName()) || "styling".equalsIgnoreCase(xmlParser.getName()) || "body".equalsIgnoreCase(xmlParser.getName())){
                parsingState=ParsingStateEnum.IDLE;
            }
            break;
    	}
    }

   
    private void update_parsing_data(XmlPullParser xmlParser,int eventType)
    {
    	// In IDLE every event is ignored, and only the body state acts on text and closing tags.
    	switch(this.parsingState)
        {
            case PARSE_DOCUMENT_START_BLOCK:
                if(eventType==XmlPullParser.START_TAG){
                    parse_document_start_block(xmlParser);
                }
                break;

            case PARSE_REGION_BLOCK:
                if(eventType==XmlPullParser.START_TAG){
                    parse_region_block(xmlParser);
                }
                break;

            case PARSE_STYLING_BLOCK:
                if(eventType==XmlPullParser.START_TAG){
                    parse_styling_block(xmlParser);
                }
                break;

            case PARSE_BODY:
                switch(eventType){
                    case XmlPullParser.START_TAG:
                        parse_body_start_tag(xmlParser);
                        break;
                    case XmlPullParser.TEXT:
                        parse_body_text_tag(xmlParser);
                        break;
                    case XmlPullParser.END_TAG:
                        parse_body_end_tag(xmlParser);
                        break;
                }
                break;
        }
    }
    
    private void parse_document_start_block(XmlPullParser xmlParser){

        // Other tags seen in this state, such as head or layout, are ignored; if tt repeats
        // cellResolution, the last value is kept.
        if("tt".equals(xmlParser.getName())){
            int i=0;
            for ( i = 0; i < xmlParser.getAttributeCount(); i++) {

                String attribute=xmlParser.getAttributeName(i);
                String value=xmlParser.getAttributeValue(i);

                if("cellResolution".equals(attribute)) cellResolution=value;
            }
        }
    }
    
    private void parse_styling_block(XmlPullParser xmlParser){
        // Reset on every tag in the styling block, so a tag other than style adds nothing to the
        // previous definition.
        mStyling=null;
		for (int i = 0; i < xmlParser.getAttributeCount(); i++) {

            String attribute = xmlParser.getAttributeName(i);
            String value = xmlParser.getAttributeValue(i);

            // A definition starts at the first attribute of a style element, whatever the order;
            // the id is stored like the other attributes.
            if (i == 0 && "style".equals(xmlParser.getName())) {
                mStyling = new StylingDefinition();
                mStylingDefinitionList.add(mStyling);
            }
            // Attribute order decides overrides: for a style with id b, style a and color red,
            // where a sets color blue, the referenced blue is written first and red then replaces
            // it; with color listed before style, blue wins.
            if ((mStyling != null) && "style".equals(attribute)){
                //if style is defined within style, then find the matching style and read the associated data.
                for(StylingDefinition entry:mStylingDefinitionList){
                    if(value.equals(entry.getAttribute("id"))){
                        for (Map.Entry<String, String> styleAttribute:entry.getAttributeList().entrySet()){
                            if(!"id".equals(styleAttribute.getKey().toString()))
                                mStyling.setAttribute(styleAttribute.getKey().toString(),styleAttribute.getValue().toString());
                        }
                    }
                }
            }else{
                if((mStyling != null ) && !"style".equals(attribute)) mStyling.setAttribute(attribute, value);
            }
        }
    }
    
    private void parse_region_block(XmlPullParser xmlParser){

    	for (int i=0; i<xmlParser.getAttributeCount(); i++) {
            
    		String attribute=xmlParser.getAttributeName(i);
            String value=xmlParser.getAttributeValue(i);
            
            // As with styling, a region starts at the first attribute of its element, whatever
            // the order; the document-level cellResolution is copied in first so the region's own
            // attributes can override it.
            if(i==0 && "region".equals(xmlParser.getName())){
                mRegion = new RegionDefinition();
                if(cellResolution.length()>0)mRegion.setAttribute("cellResolution", cellResolution) ;
                mRegionDefinitionList.add(mRegion);
            }
            // Runs for every element while in the region state, so the attributes of children
            // inside a region element land on the enclosing region; the id set here is what body
            // elements look up.
            mRegion.setAttribute(attribute, value);
        }
    }
    
    private void parse_body_text_tag(XmlPullParser xmlParser){

        // Text before the first cue, and white space outside a text block, is ignored. For images
        // the text node is stored as the cue's image attribute, and a later text node replaces it.
        if(mCueData!=null && (mSMPTETextBlock!=null || xmlParser.getText().trim().length()>0))
            if(subtitleType==SubtitleTypeEnum.TEXT){
                mSMPTETextBlock.appendText(xmlParser.getText());
            }else if(subtitleType==SubtitleTypeEnum.IMAGE){
                mCueData.setRegionAttribute("image",xmlParser.getText());
            }
    }
    
    private void parse_body_start_tag(XmlPullParser xmlParser)
    {
        if("body".equals(xmlParser.getName()) || "div".equals(xmlParser.getName()) || "p".equals(xmlParser.getName()) || "span".equals(xmlParser.getName())){

            for (int i=0; i<xmlParser.getAttributeCount(); i++) {

                String attribute=xmlParser.getAttributeName(i);
                String value=xmlParser.getAttributeValue(i);

                // Only a region attribute that matches a defined region id starts a cue, and the
                // first matching region is used; an unknown id leaves the previous cue current.
                if("region".equals(attribute)){
                    for(RegionDefinition entry:mRegionDefinitionList){
                        if(value.equals(entry.getAttribute("id"))) {
                            
                        	mCueData = new SMPTECueData(mTextType);
                            // The creating tag's name lets parse_body_end_tag hand the blocks over
                            // when a closing tag of that name arrives.
                            mCueData.setCueDataCreatedBy(xmlParser.getName());
                            mCueData.setRegionAttributes(entry.getAttributeList());
                            mCueDataList.add(mCueData);
                            
                            break;
                        }
                    }
                }
            }
        }
        if(("p".equals(xmlParser.getName()) || "span".equals(xmlParser.getName())) && mCueData!=null){
            if("p".equals(xmlParser.getName())){
                spanCount=0;
            }
            if("span".equals(xmlParser.getName())){
                spanCount++;
            }
            // A second or later p in the same cue appends a line break to the previous block
            // before its own block opens.
            if("p".equals(xmlParser.getName()) && mSMPTETextBlockList.size()>=1){
            	mSMPTETextBlock.appendText("<br>");
            }
            //spans contains only few modification of text style.
            //p can contains different style text but are styled similar
            if("p".equals(xmlParser.getName()) || "span".equals(xmlParser.getName()) && spanCount>1){
            	mSMPTETextBlock=new SMPTETextBlock(mCueData.getRegionAttributes());
            	mSMPTETextBlockList.add(mSMPTETextBlock);
            }
        }
        // Inline attributes are read after the block is set up, so span and set attributes land on
        // the new block; body and div pass through too, but the text handler acts only on br, set,
        // p and span.
        if(mCueData!=null){
            if("image".equals(xmlParser.getName()))parse_inline_attributes_image(xmlParser);
            else parse_inline_attributes_text(xmlParser);
        }
    }
    
    private void parse_body_end_tag(XmlPullParser xmlParser)
    {
        // Closing tags before the first cue, or after a cue has taken its blocks, are ignored.
        if(mCueData!=null && mSMPTETextBlock!=null) {
            if ("LF".equalsIgnoreCase(xmlParser.getName())) {
                // In default mode LF and TAB become one space, which the collapse below keeps; in
                // preserve mode they become a newline or eight spaces.
                mSMPTETextBlock.appendText(whiteSpaceMode==WhiteSpaceEnum.DEFAULT?" ":"\n");
            }
            if ("TAB".equalsIgnoreCase(xmlParser.getName())) {
                mSMPTETextBlock.appendText(whiteSpaceMode==WhiteSpaceEnum.DEFAULT?" ":"        ");
            }
            //reduce all the space come from XML, to one space, 
            if(("p".equalsIgnoreCase(xmlParser.getName()) || "span".equalsIgnoreCase(xmlParser.getName())) && whiteSpaceMode==WhiteSpaceEnum.DEFAULT){
            	//Replace all the space characters by one space only
                mSMPTETextBlock.setText(mSMPTETextBlock.getText().replaceAll("\\s+", " "));
            }
            //when receiving the close tag of what has created the cue, add the text blocks to the cue
            if(("body".equals(xmlParser.getName()) || "div".equals(xmlParser.getName()) || "p".equals(xmlParser.getName()) || "span".equals(xmlParser.getName()))
                   && mCueData.getCueDataCreatedBy().equals(xmlParser.getName()) && mSMPTETextBlockList.size()>0) {
                mCueData.addTextBlocks(mSMPTETextBlockList);
                mSMPTETextBlockList.clear();
                // With the block null, parse_body_text_tag ignores whitespace-only text until the
                // next p or span opens a block.
                mSMPTETextBlock=null;
                spanCount=0;
            }
        }
    }

    
    private void parse_inline_attributes_text(XmlPullParser xmlParser){

        if("br".equals(xmlParser.getName())){
            mSMPTETextBlock.appendText("<br>");
        }
        if("set".equals(xmlParser.getName())){

            // A set element without begin or dur is ignored entirely; with either one, its colours
            // are recorded on the current block under flash keys.
            boolean timingFound=false;

            for (int i=0; i<xmlParser.getAttributeCount(); i++)
                if("begin".equals(xmlParser.getAttributeName(i)) || "dur".equals(xmlParser.getAttributeName(i))) timingFound=true;

            for (int i=0; i<xmlParser.getAttributeCount(); i++){              
                String attribute=xmlParser.getAttributeName(i);
                String value=xmlParser.getAttributeValue(i);

                if(timingFound){
                    // Only the first begin and dur of a cue are kept: each is written only while
                    // the cue's value is still empty.
                    if("begin".equals(attribute) && mCueData.getRegionAttribute("smpteFlashRegionBegin").length()==0){
                        mCueData.setRegionAttribute("smpteFlashRegionBegin",value);
                    }
                    if("dur".equals(attribute) && mCueData.getRegionAttribute("smpteFlashRegionDuration").length()==0){
                        mCueData.setRegionAttribute("smpteFlashRegionDuration",value);
                    }
                    if("color".equals(attribute)){
                        mSMPTETextBlock.setAttribute("smpteFlashTextColor",value);
                    }
                    if("backgroundColor".equals(attribute)){
                        mSMPTETextBlock.setAttribute("smpteFlashTextBackgroundColor",value);
                    }
                }
            }
        }
        
        if("p".equals(xmlParser.getName()) || "span".equals(xmlParser.getName())){
            // Referenced styles are applied before inline attributes, so on a span an inline
            // attribute replaces the same key from its style.
            extract_styling_attributes(xmlParser);
            //for each value that match entry in the template, then add the data to the CUE
            for (int i=0; i<xmlParser.getAttributeCount(); i++){

                String attribute=xmlParser.getAttributeName(i);
                String value=xmlParser.getAttributeValue(i);

                // The cue's isAttributeValid decides which inline attribute names are copied; the
                // space attribute is handled separately below.
                if(mCueData.isAttributeValid(attribute)){

                    mSMPTETextBlock.setAttribute(attribute,value);
                }
                if("space".equalsIgnoreCase(attribute)){
                    // Any other value, such as default, returns to collapsing white space.
                    whiteSpaceMode=("retain".equalsIgnoreCase(value) || "preserve".equalsIgnoreCase(value)) ? WhiteSpaceEnum.PRESERVE : WhiteSpaceEnum.DEFAULT;
                }
            }
        }
    }
    
    private void parse_inline_attributes_image(XmlPullParser xmlParser)
    {
        subtitleType=SubtitleTypeEnum.IMAGE;
        for (int i=0; i<xmlParser.getAttributeCount(); i++){

            String attribute=xmlParser.getAttributeName(i);
            String value=xmlParser.getAttributeValue(i);
            // Stored under the attribute name as written; only the name match ignores case.
            if("imagetype".equalsIgnoreCase(attribute)) mCueData.setRegionAttribute(attribute,value);
            if("encoding".equalsIgnoreCase(attribute))   mCueData.setRegionAttribute(attribute,value);
        }
    }
    
    /**
     * One region element's attributes, including its id and any copied cellResolution;
     * getAttributeList returns the map itself, which a new cue receives.
     */
    private class RegionDefinition {
        private HashMap<String,String> regionAttributes = new HashMap<String,String>();
        public String getAttribute(String attribute){
            return regionAttributes.containsKey(attribute) ? regionAttributes.get(attribute) : null;
        }
        public HashMap<String,String> getAttributeList(){
            return regionAttributes;
        }
        public void setAttribute(String attribute, String value){
            regionAttributes.put(attribute,value);
        }
    }

    /**
     * One style element's attributes, with any style it references already merged in while
     * parsing, so later lookups need no further resolving.
     */
    private class StylingDefinition {
        private HashMap<String,String> stylingAttributes = new HashMap<String,String>();
        public String getAttribute(String attribute){
            return stylingAttributes.containsKey(attribute) ? stylingAttributes.get(attribute) : null;
        }
        public HashMap<String,String> getAttributeList(){
            return stylingAttributes;
        }
        public void setAttribute(String attribute, String value){
            stylingAttributes.put(attribute, value);
        }
    }

    public SMPTECueData[] getCueDataArray(){
        // Cues are in the order their region-bearing elements were opened.
        return mCueDataList.toArray(new SMPTECueData[mCueDataList.size()]);
    }

	public long getDuration() {
		// Clamped at zero: begin 5000 and end 4000 give 0 rather than -1000, while begin 1000 and
		// end 4000 give 3000.
		return (mEndTime>=mBeginTime)? (mEndTime - mBeginTime) : 0;
	}
}
