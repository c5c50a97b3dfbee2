package dorsafen.insight.agent.utils;

import org.json.JSONObject;

/**
 * Implemented by model classes that can be serialised to JSON.
 * 
 */
public interface IJSONSerializable {

    /**
     * returns a representation of the implementing object as a JSONObject.
     * 
     * @return JSONObject for class implementing interface IJSONSerializable
     */
    public JSONObject toJSON();

}
