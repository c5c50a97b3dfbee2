/*
 * Holds one run of caption text and the attributes that style it, starting from the cue's region
 * attributes that the parser then overrides per span or style.
 */
package dorsafen.nmp.sdk.caption;

import java.util.HashMap;

public class SMPTETextBlock {

    private String text="";
    private HashMap<String,String> textBlockAttributes = new HashMap<String,String>();

    public SMPTETextBlock(HashMap<String, String> regionAttrib){
        // putAll copies the entries into this block's own map, so later setAttribute calls on the
        // block leave the passed map unchanged.
        textBlockAttributes.putAll(regionAttrib);

    }
    public void appendText(String text){
        this.text+=text;
    }
    public String getAttribute(String attribute){
        return textBlockAttributes.containsKey(attribute) ? textBlockAttributes.get(attribute) : null;
    }
    public HashMap<String,String> getAttributes(){
        return textBlockAttributes;
    }
    public String getText(){
        return text;
    }
    public void setAttribute(String attribute, String value){
        textBlockAttributes.put(attribute,value);
    }
    public void setText(String text){
        this.text=text;
    }
}
